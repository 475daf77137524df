package com.valtaren.notify.service;

/**
 * 通知服务接口
 */
public interface NoticeService {
}
