import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	
	private GameCanvas gameView;
	static GameMIDlet instance;
	private static short frameDelay = 40;
	Thread gameThread;

	private static String[] brandInfo = new String[6];
	private char termCode = '\u0000';

	public GameMIDlet() {
		super();
		instance = this;//当前对象;
		this.gameView = new GameCanvas();//创建游戏视图;
		this.gameThread = new Thread(this);//创建游戏辅助线程;
		this.gameThread.start();//执行该线程;
	}

	
	public final void openAdPage() {
		try {
			this.initBrand();//初始化品牌;
			this .platformRequest("http://ads.example/g/s?aid=g_cp_adver&brand=" + brandInfo[1] + "&series=" + brandInfo[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//初始化品牌;
	private void initBrand(){
		brandInfo[0] = this.getAppProperty("Term");
		brandInfo[2] = "MA2009102600024";
		brandInfo[3] = "MA2009101000001";
		brandInfo[4] = "MA2009090100391";
		brandInfo[5] = "MA2009082000079";
		this.termCode = brandInfo[0].charAt(0);
		if (this.termCode == 78) {
			brandInfo[1] = "Nokia";
		} else if ((this.termCode == 69) || (this.termCode == 67) || (this.termCode == 76) || (this.termCode == 86)) {
			brandInfo[1] = "Moto";
		} else if (brandInfo[0].endsWith("K1")) {
			brandInfo[1] = "Moto";
		} else if ((this.termCode == 75) || (this.termCode == 83)) {
			brandInfo[1] = "Sonyericsson";
		}
	}

	public final void openDownloadPage(int index) {
		this.initBrand();//初始化品牌;
		try {
			System.out
					.println(("index===============" + index));
			System.out
					.println(("zhi============" + "http://downloads.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + brandInfo[(index + 2)] + "&chargeMethod=S&feeType=F&brand=" + brandInfo[1] + "&series=" + brandInfo[0]));
			this.platformRequest("http://downloads.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + brandInfo[(index + 2)] + "&chargeMethod=S&feeType=F&brand=" + brandInfo[1] + "&series=" + brandInfo[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//启动游戏;
	public void startApp() {
		Display.getDisplay(this).setCurrent(this.gameView);
	}
	
	//暂停游戏;
	public void pauseApp() {
	}
	
	//销毁游戏;
	public void destroyApp(boolean arg0) {
	}
	
	//退出游戏;
	public static void exitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	//实现游戏线程;
	public void run() {
		while (true) {
			try {
				Thread.sleep(frameDelay);
				this.gameView.repaint();
				this.gameThread.wait();
			} catch (Exception ex) {
			}
		}
	}
}
