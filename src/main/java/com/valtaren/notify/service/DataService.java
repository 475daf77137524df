package com.valtaren.notify.service;

/**
 * 数据处理Service接口
 */
public interface DataService {
}
