/*
 * MIDlet entry point: the constructor stores the static instance, creates the GameCanvas and
 * starts a thread that, in run, sleeps frameDelay milliseconds and calls repaint in an endless
 * loop. startApp puts the canvas on screen, and exitGame uses the static instance to shut the
 * application down. The download helpers build request strings from the "Term" application
 * property, a brand chosen from its first letter or ending, and fixed resource IDs, then pass them
 * to platformRequest.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 移动游戏应用程序(MIDlet)入口类
 * 负责初始化游戏画布、启动渲染线程、处理业务逻辑
 */
public class GameMIDlet extends MIDlet implements Runnable {
    /** 全局单例实例 */
    static GameMIDlet instance;
    /** 游戏渲染时间间隔（毫秒） */
    static short frameDelay = 60;
	/** 游戏主画布 */
    GameCanvas screen;
	/** 游戏主线程 */
    Thread renderThread;

    /** 下载参数：0=终端型号，1=品牌，2~6=资源ID */
    static String[] resourceParams = new String[7];
    /** 终端型号的首字母 */
    char termInitial = 0;

    /**
     * 构造函数 - 初始化游戏核心组件
     * 1. 保存当前实例到单例
     * 2. 创建游戏画布
     * 3. 创建并启动渲染线程
     */
    public GameMIDlet() {
        // 保存当前MIDlet实例到全局变量
        instance = this;
        // 创建游戏画布实例
        screen = new  GameCanvas();
        // 创建游戏渲染线程（传入当前Runnable实例）
        renderThread =new Thread(this);
		// 启动渲染线程
        renderThread.start();
    }
	/** 打开手机上网页 */
    public void openDownloadPage() {
        try {
            // Any exception from platformRequest is printed and not rethrown.
            platformRequest("wap.d.cnd");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Fills slot 0 from the Term property, slots 2–6 with fixed IDs, and slot 1 by the brand rules
     * below; if the property is absent, charAt throws NullPointerException, and openGamePage calls
     * this before its try block.
     */
    public void initResourceParams() {
        // 从属性获取终端型号参数
        resourceParams[0] = getAppProperty("Term");
        /** 下载资源ID */
        resourceParams[2] = "RESOURCE_ID_1";
        /** 下载资源ID */
        resourceParams[3] = "RESOURCE_ID_2";
        /** 下载资源ID */
        resourceParams[4] = "RESOURCE_ID_3";
        /** 下载资源ID */
        resourceParams[5] = "RESOURCE_ID_4";
		/** 下载资源ID */
        resourceParams[6] = "RESOURCE_ID_5";
        // 根据终端型号判断设备品牌
        termInitial = resourceParams[0].charAt(0);
        // Order matters: a model ending in "E50" takes this first branch even though it starts
        // with 'E', and a "K1" ending is tested before the 'K' prefix; when nothing matches, slot
        // 1 keeps its earlier value, null on the first call.
        if (termInitial == 'N' || 
            resourceParams[0].endsWith("E50") || 
            resourceParams[0].endsWith("E62") ) {
            // 诺基亚设备标识
            resourceParams[1] = "Nokia";
        } else if (termInitial == 'E' || termInitial == 'C' || 
                   termInitial == 'L' || termInitial == 'V') {
            // 摩托罗拉设备标识
            resourceParams[1] = "Moto";
        } else if (resourceParams[0].endsWith("K1")) {
            // 特定摩托罗拉型号
            resourceParams[1] = "Moto";
        } else if (termInitial == 'K' || termInitial == 'S' || termInitial == 'W') {
            // 索尼爱立信设备标识
            resourceParams[1] = "Sonyericsson";
        } else if (termInitial == 'X' || termInitial == 'M') {
            // 松下设备标识
            resourceParams[1] = "Panasonic";
        }
    }
    
	/**
     * 打开游戏下载页面
     * @param index 资源序号（0~4）
     */
    public void openGamePage(int index) {
       //初始化
        initResourceParams();
        try {
            // Index n uses resourceParams[n + 2]; an index outside 0–4 matches no case and sends
            // no request.
            switch (index) {
                case 0:
                    // 打开游戏下载页面
                    platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="+resourceParams[2]+"&chargeMethod=S&feeType=F&brand="
                    		+resourceParams[1]+"&series="+resourceParams[0]);
                    break;
                case 1:
                    // 打开游戏下载页面
                    platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="+resourceParams[3]+"&chargeMethod=S&feeType=F&brand="
                    		+resourceParams[1]+"&series="+resourceParams[0]);
                    break;
                case 2:
                    // 打开游戏下载页面
                    platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="+resourceParams[4]+"&chargeMethod=S&feeType=F&brand="
                    		+resourceParams[1]+"&series="+resourceParams[0]);
                    break;
                case 3:
                    // 打开游戏下载页面
                    platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="+resourceParams[5]+"&chargeMethod=S&feeType=F&brand="
                    		+resourceParams[1]+"&series="+resourceParams[0]);
                    break;
                case 4:
                    // 打开游戏下载页面
                    platformRequest("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="+resourceParams[6]+"&chargeMethod=S&feeType=F&brand="
                    		+resourceParams[1]+"&series="+resourceParams[0]);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用启动回调
     * 设置游戏主画布为当前显示内容
     */
    public void startApp() {
        // Runs on every start or resume, so the canvas is made current again each time.
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * 应用暂停回调
     * 空实现
     */
    public void pauseApp() {}

    /**
     * 应用销毁回调
     * @param unconditional 是否无条件销毁
     */
    public void destroyApp(boolean unconditional) {}

    /**
     * 退出游戏方法
     * 1. 销毁游戏应用
     * 2. 通知系统释放资源
     * 3. 清空单例引用
     */
    public static void exitGame() {
        // instance is null afterwards, so a second call throws NullPointerException.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;  
    }

    /**
     * 游戏渲染主循环（运行在独立线程中）
     * 1. 控制帧率（按frameDelay间隔刷新）
     * 2. 触发画布重绘（每一帧都通过repaint()请求渲染）
     * 3. 捕获异常（确保线程不会意外崩溃）
     */
    public void run() {
        // The loop never exits; sleep is static and pauses this thread, so a 60 ms delay gives
        // about 16 repaint requests a second, and exceptions, including interruption, are
        // swallowed.
        while (true) {
            try {
                // 控制帧率：每隔frameDelay毫秒执行一次
                this.renderThread.sleep(frameDelay);
                // 触发画布重绘
                screen.repaint();
            } catch (Exception e) {
                // 异常忽略（避免线程意外终止）
            }
        }
    }
}
