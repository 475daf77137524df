package com.valtaren.notify.service;

/**
 * 微聊微服务接口
 */
public interface WChatService {

	/**
	 * 获取请求角色的版本 
	 * @return
	 */
	public byte version();
	
	/**
	 * 请求对应动作 (回调)
	 * @param command
	 * @param requestData
	 * @param extra
	 * @return
	 */
	public byte[] request(String command, byte[] requestData, byte[] extra);
	
	/**
	 * 检查服务应用是否被注册
	 * @param plugin
	 * @return
	 */
	public boolean isPluginRegistered(String plugin);
	
	/**
	 * 注册添加服务模块
	 * @param property
	 * @return
	 */
	public boolean addPropertySupport(String property);
	
	/**
	 * 检查模块服务是否被支持
	 * @param property
	 * @return
	 */
	public boolean isPropertySupported(String property);
	
	/**
	 * 获取DataService
	 * @return
	 */
	public DataService getDataService();
	
	/**
	 * 获取NoticeService
	 * @return
	 */
	public NoticeService getNoticeService();
}
