/**
 * Per-order worker. It sets the order type and command for the selected item, then marks the order
 * finished on its own thread.
 */
public class SmsOrderTask implements Runnable {
    static String carrierName = null;
    static String shortCodeMain = "83";
    static String shortCodeAlt = "133";
    static String deviceModel = "Z600";
    static String deviceSeries = null;
    static String productCode = null;
    static String channelCode = null;
    static String serviceCode = null;
    static String orderKey = null;
    static String orderType = null;
    static String replyText = null;
    static String chargeText = null;
    static String feeText = null;    
    static int retryCount = 1;
	String phoneNumber = "13000000000";
	static boolean running = true;	
	private String smsPayload;
	
	private String smsScheme = "sms://";
	private String paymentSecret = "show me the money";
	
    public static boolean finished = true;
	private Thread worker=null;

	public SmsOrderTask () {
    }
    /**
     * finished must be cleared before the worker starts, or run exits at once. The Class.forName
     * probe only logs when the messaging API is absent and does not stop the order.
     */
    public void startOrder (int type){
		loadOrderConfig();
    	finished = false;
		try {   //捕捉类不存在异常
			Class.forName("javax.wireless.messaging.Message");
		}catch (Exception e) {
			e.printStackTrace();
		}
		worker = new Thread(this);
		worker.start();
		try{
			// Calling wait without holding that thread's monitor throws, and that exception is
			// caught and logged here.
			GameMIDlet.instance.repaintThread.wait();
		}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	/**
	 * Item ids not listed keep the previous orderType and paymentSecret.
	 */
	public void loadOrderConfig(){
		//根据当前商品设置短信指令和订单类型

		switch (BattleUi.selectedItem){
		case 0:
			paymentSecret = "YX,APP_ID,2,CODE_1,SERVICE_ID";
			orderType = "01";
			break;
		case 1:
			orderType = "11";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 2:
			orderType = "13";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 3:
			orderType = "14";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 4:
			orderType = "15";
			paymentSecret = "YX,APP_ID,3,CODE_3,SERVICE_ID";
			break;
		case 5:
			orderType = "06";
			paymentSecret = "YX,APP_ID,3,CODE_3,SERVICE_ID";
			break;
		case 12:
			orderType = "02";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 15:
			orderType = "17";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 16:
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			orderType = "10";
			break;
		}	

		phoneNumber = "10650000000000";
	}

	/**
	 * The loop body runs at most once per order, because it sets finished at the end of its first
	 * pass.
	 */
	public void run(){
		while (!finished)
		{
			isRunning();
			try{
				GameMIDlet.instance.repaintThread.notifyAll();
			}catch(Exception e){
				e.printStackTrace();
			}
			finished = true; 
		}
	}
	
	public boolean isRunning(){
		return running;
	}
}
