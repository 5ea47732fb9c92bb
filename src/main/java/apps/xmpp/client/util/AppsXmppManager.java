/*
 * Wraps one shared XMPP connection, fetched from AppsXmppConnectionUtil for a fixed host and port,
 * behind login, message monitoring, sending and logout calls that report back through callback
 * interfaces. Network work runs on a background thread, the caller's thread or Smack's listener
 * threads, and results are posted as Android Messages to two Handlers. These Handlers call the
 * callbacks on the thread whose Looper was current when the manager was built. Three string-keyed
 * maps hold per-account chat listeners, per-account message receivers and per-text send callbacks.
 */
package apps.xmpp.client.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import apps.constants.AppsXmppConfig;
import apps.utility.AppsLog;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class AppsXmppManager{
	
	/**
	 * Set by the first getInstance call and never cleared here; the public constructor can still
	 * build separate managers with their own maps and Handlers.
	 */
	private static AppsXmppManager instance;
	
	private Context applicationContext;
	
	/**
	 * 返回结果 成功
	 */
	public final int OPER_RESULT_SUCCESS = 1;
	
	/**
	 * 返回结果 失败
	 */
	public final int OPER_RESULT_FAIL  = 2;
	
	/**
	 * 返回结果 接收到信息
	 */
	public final int OPER_ACCEPT_MESSAGE  = 3;
	
	/**
	 * 操作类型 登录
	 */
	public final int OPER_TYPE_LOGIN = 1;
	
	/**
	 * 操作类型 聊天
	 */
	public final int OPER_TYPE_MESSAGE = 2;
	
	public final int OPER_TYPE_FILE = 3;
	
	public final int OPER_TYPE_LOGOUT = 4;
	
	
	/**
	 * 监听Map，聊天监听的帐号与对应的监听器
	 */
	private Map<String,ChatManagerListener> monitorMap = new HashMap<String,ChatManagerListener>();
	
	/**
	 * 监听的责任链映射表
	 */
	private Map<String,AppsXmppChatManagerCallBack> delegateMap = new HashMap<String,AppsXmppChatManagerCallBack>();
	
	/**
	 * xmpp发送消息的回调映射表
	 */
	private Map<String,AppsXmppSendMessageCallBack> sendMessageMap = new HashMap<String,AppsXmppSendMessageCallBack>();
	
	/**
	 * xmpp登陆回调
	 */
	private AppsXmppLoginCallBack loginCallBack;
	
	/**
	 * 操作处理：what 为返回结果，obj 为操作类型
	 */
	final  Handler operaHandler=new Handler(){
		// Login success arrives as what=OPER_TYPE_LOGIN, obj=OPER_RESULT_SUCCESS. Failure arrives
		// the other way round, as what=OPER_RESULT_FAIL, obj=OPER_TYPE_LOGIN. OPER_TYPE_LOGIN and
		// OPER_RESULT_SUCCESS are both 1, so a send result (obj OPER_TYPE_MESSAGE, the message text
		// in its data) is told apart by its obj first.
		public void handleMessage(Message msg) {
			int responseType = (Integer) msg.obj;
			if (responseType == OPER_TYPE_MESSAGE) {
				// The callback is found by message text, so two pending sends of the same text
				// share one entry: the second put replaced the first callback, the first result
				// consumes it, and the second result finds null and is dropped.
				AppsXmppSendMessageCallBack sendCallBack = sendMessageMap.remove(msg.getData().getString("msg"));
				if (sendCallBack != null) {
					if (msg.what == OPER_RESULT_SUCCESS) {
						sendCallBack.XmppSendMessageSuccess(AppsXmppManager.this);
					} else {
						sendCallBack.XmppSendMessageFail(AppsXmppManager.this);
					}
				}
			} else if (msg.what == OPER_TYPE_LOGIN) {
				// A login message with any other obj is ignored rather than treated as a failure.
				if(responseType == OPER_RESULT_SUCCESS){
					AppsLog.e("-=-=-=-LoginSuccess=-=-=-=-", "success");
					loginCallBack.XmppLoginSuccess(AppsXmppManager.this);
				}
			}else if(msg.what == OPER_RESULT_FAIL && responseType == OPER_TYPE_LOGIN){
				AppsLog.e("-=-=-==", "fail");
				loginCallBack.XmppLoginFail(AppsXmppManager.this);
			}
		}
	};
	
	
	/**
	 * 接收到信息处理
	 */
	final  Handler msgHandler=new Handler(){
		public void handleMessage(Message msg) {
			AppsXmppMessage msgInfo = (AppsXmppMessage) msg.obj;
			if (msg.what == OPER_ACCEPT_MESSAGE) {
				// Routing uses the account captured by the listener; if no delegate is registered
				// under it, the message body is dropped.
				AppsXmppChatManagerCallBack delegate = delegateMap.get(msgInfo.account);
				if(delegate != null){
					delegate.XmppProcessMessage(AppsXmppManager.this, msgInfo.msg);
				}
			}
		}
	
	};
	
	/**
	 * 服务器地址
	 */
	private String xmppHost="203.0.113.10";

	/**
	 * 服务器端口
	 */
	private int xmppPort=AppsXmppConfig.XMPP_PORT;
	
	/**
	 * 连接是否正常
	 * @return
	 */
	public boolean isConnected(){
		// A null connection gives false; otherwise getConnection is called again for the actual
		// check.
		return (AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort) == null)?false:AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).isConnected();
	}
	
	/**
	 * 是否登陆
	 * @return
	 */
	public boolean isAuthenticated(){
		return (AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort) == null)?false:AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).isAuthenticated();
	}
	
	/**
	 * 联系人是否在线
	 * @param account
	 * @return
	 */
	public boolean isOnline(String account){
		// The roster's current presence for the account decides the answer: available means
		// online.
		Presence presence = AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).getRoster().getPresence(account);
		return presence.isAvailable();
	}
	
	public AppsXmppManager(Context context){
		applicationContext = context;
	} 
	
	/**
	 * Later calls return the same instance and ignore their Context argument.
	 */
	public static AppsXmppManager getInstance(Context context){
		if(instance == null){
			instance = new AppsXmppManager(context);
		}
		return instance;
	}
	
	/**
	 * @param account 帐号
	 * @param password  密码
	 */
	public void login(final String account,final String password,AppsXmppLoginCallBack loginCallBack){
		// Replaces any earlier login callback, so with two logins in flight both results reach the
		// latest callback.
		this.loginCallBack = loginCallBack;
		// The login runs off the calling thread; its outcome comes back through operaHandler on
		// the Handler's thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				Message message=new Message();
				try {
					AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).login(account, password);
					Log.i("XMPPClient", "Logged in as " + AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).getUser());
					Presence presence = new Presence(Presence.Type.available);
					// The available presence is sent before success is posted, so contacts see
					// this user online by the time the callback runs.
					AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).sendPacket(presence);
					message.what=OPER_TYPE_LOGIN;
					message.obj=OPER_RESULT_SUCCESS;
					operaHandler.sendMessage(message);
				} catch (XMPPException e) {
					e.printStackTrace();
					// Both catch blocks do the same thing: close the shared connection and post a
					// login failure.
					AppsXmppConnectionUtil.closeConnection();
					message.what=OPER_RESULT_FAIL;
					message.obj=OPER_TYPE_LOGIN;
					operaHandler.sendMessage(message);
				} catch(Exception e){
					e.printStackTrace();
					AppsXmppConnectionUtil.closeConnection();
					message.what=OPER_RESULT_FAIL;
					message.obj=OPER_TYPE_LOGIN;
					operaHandler.sendMessage(message);
				}
			}
		}).start();
	}
	/**
     * 监听
     * @param account
     */
    public void startMonitorMessage(final String account,AppsXmppChatManagerCallBack delegate){
    	//设置回调
    	delegateMap.put(account, delegate);
    	//监听
    	if(AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).isConnected() || monitorMap.get(account) == null){
    		// The account is captured in the listener, so each message it reports is tagged with
    		// this account and not read from the message. While connected, every call adds a new
    		// listener in place of the one monitorMap held for the account.
    		ChatManager cm = AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).getChatManager();
    		cm.removeChatListener(monitorMap.get(account));
            ChatManagerListener chatManagerListener = new ChatManagerListener(){
                public void chatCreated(org.jivesoftware.smack.Chat chat, boolean createdLocally) {
                    chat.addMessageListener(new MessageListener() {
                        public void processMessage(final org.jivesoftware.smack.Chat chat,final org.jivesoftware.smack.packet.Message message) {  
                           AppsLog.e("-=-==message.getBody()=-=-=-", "|"+message.getBody());
                           // obtainMessage ties the Message to msgHandler, so sendToTarget moves
                           // delivery from Smack's listener thread to the Handler's thread.
                           Message msg = msgHandler.obtainMessage();
                           AppsXmppMessage msgInfo = new AppsXmppMessage();
                           msgInfo.account = account;
                           // Only the body goes on to the delegate; the sender address of the XMPP
                           // message is not passed.
                           msgInfo.msg = message.getBody();
                           msg.what = OPER_ACCEPT_MESSAGE;
                           msg.obj  = msgInfo;
                           msg.sendToTarget();
                        }
                    });
                }
            };
            //设置监听
            cm.addChatListener(chatManagerListener); 
            //监听表添加
            monitorMap.put(account, chatManagerListener);
    	}
    }
    
    /**
     * 移除监听
     */
    public void stopMonitorMessage(String account){
    	// The delegateMap entry stays in place, and message listeners already attached to existing
    	// chats are not removed here.
    	if(AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).isConnected() || monitorMap.get(account) != null){
    		//获取聊天管理对象
    		ChatManager cm = AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).getChatManager();
    		//获取监听
    		ChatManagerListener chatManagerListener = monitorMap.get(account);
    		//移除聊天监听
    		cm.removeChatListener(chatManagerListener);
    		//删除监听map
    		monitorMap.remove(account);
    	}
    }
    
    /**
     * 发送消息
     * @param msg  发送信息
     * @param account 发送对象的帐号
     * @param sendMessageCallback 发送回调
     */
    public void sendMessage(String msg,String account,AppsXmppSendMessageCallBack sendMessageCallback){
    	//映射发送回调
    	sendMessageMap.put(msg, sendMessageCallback);
    	// The callback was stored before this check, so when neither condition holds it stays in
    	// sendMessageMap and no result is ever posted.
    	if(AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).isConnected() || monitorMap.get(account) != null){
    		//获取聊天管理对象
            ChatManager chatManager = AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).getChatManager();
            try {
				// A new Chat is created for every send. Only XMPPException is caught; a failure
				// is posted to operaHandler like a success, with OPER_RESULT_FAIL.
				Chat newchat = chatManager.createChat(account, null);
				// The send blocks the calling thread; only the result notice goes through
				// operaHandler.
				newchat.sendMessage(msg);
				//发送成功回调
				Message message=new Message();
				message.what=OPER_RESULT_SUCCESS;
				message.obj=OPER_TYPE_MESSAGE;
				// The text travels in the Bundle under "msg" so operaHandler can find the callback
				// stored under it.
				message.getData().putString("msg", msg);
				operaHandler.sendMessage(message);
			} catch (XMPPException e) {
				e.printStackTrace();
				Message message=new Message();
				message.what=OPER_RESULT_FAIL;
				message.obj=OPER_TYPE_MESSAGE;
				message.getData().putString("msg", msg);
				operaHandler.sendMessage(message);
			}
    	}
    }
    
    public void logout(){
    	Presence presence = new Presence(Presence.Type.unavailable);
    	// Nothing is sent when already disconnected, and no callback runs either way.
    	if(this.isConnected()){
    		AppsXmppConnectionUtil.getConnection(xmppHost, xmppPort).disconnect(presence);
    	}
    }
    
    /**
     * Non-static inner class carrying the monitored account and the message body from a Smack
     * listener to msgHandler.
     */
    public  class AppsXmppMessage{
    	public String account;//帐号
    	
    	public String msg;//信息
    }
    

    
    /**
     * 登陆接口
     */
    public static interface AppsXmppLoginCallBack{
		
		/**
		 * Called on operaHandler's thread after the available presence was sent.
		 */
		public void XmppLoginSuccess(AppsXmppManager xmppManager);
		
		public void XmppLoginFail(AppsXmppManager xmppManager);
		
	}
	
	/**
	 * 发送消息接口
	 */
    public static interface AppsXmppSendMessageCallBack{
		
		/**
		 * Called on operaHandler's thread; which send it refers to is not passed, only the
		 * manager.
		 */
		public void XmppSendMessageSuccess(AppsXmppManager xmppManager);
		
		public void XmppSendMessageFail(AppsXmppManager xmppManager);
		
	}
    
    /**
     * 发送文件接口
     */
    public static interface AppsXmppSendFilesCallBack{
		
		public void XmppSendFilesSuccess(AppsXmppManager xmppManager);
		
		public void XmppSendFilesFail(AppsXmppManager xmppManager);
		
	}
    
    /**
     * 退出登陆接口
     */
    public static interface AppsXmppLogoutCallBack{
    	
    	public void XmppLogoutSuccess(AppsXmppManager xmppManager);
    	
    	public void XmppLogoutFail(AppsXmppManager xmppManager);
    } 
    
    /**
     * 处理接收到消息接口
     */
    public static interface AppsXmppChatManagerCallBack{
    	
    	/**
    	 * msg is the message body; the account the delegate was registered under is not passed, so
    	 * one delegate per account is how sources are told apart.
    	 */
    	public void XmppProcessMessage(AppsXmppManager xmppManager,String msg);
    	
    } 
}
