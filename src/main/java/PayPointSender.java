/*
 * Runs SMS payment points for the game. The constructor reads payPoint.txt into parallel static
 * arrays indexed by item, then sets each item's message text and number by building them locally
 * or by asking the SmsAgent, depending on the agent's mode. selectItem picks an item and resets
 * paging. paintPurchasePage draws the paged fee prompt each frame; once handleKey confirms, it
 * drives a tick counter that starts a background send thread, waits for sendDone, shows the result
 * and takes one message off the item's remaining count. When that count reaches zero, applyReward
 * grants the item's effect, while a failed send or the back key leads to applyFailure.
 * currentIndex and the send flags are static, so they describe one purchase at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import billing.sms.core.SmsAgent;
import javax.microedition.io.Connector;

//短信计费点：读取 payPoint.txt、显示付费提示并发送短信
public class PayPointSender implements Runnable {
    /**
     * Supplies the mode, the command text and the pieces joined into message content; it is
     * created with the MIDlet instance in the constructor.
     */
    SmsAgent payData;
    static GameMain game;

    /**
     * Mode read from payData: 0 builds message text locally and 1 requests it from payData. Any
     * other value keeps the text and number from the file.
     */
    int stage;

    /**
     * serviceCode through indexText are scratch parts of the message being built; buildItemText
     * overwrites them for each item, so they end up holding the last item's values.
     */
    static String serviceCode;
    /**
     * Joined into built text in mode 0, and parsed as an int for requestCommand in mode 1.
     */
    static String feeCode = "83";
    static String channelCode = "146";
    static String deviceModel = "Z600";
    static String areaCode;
    static String operatorName;
    static String productName;
    static String productType;
    static String sequenceNo;
    static String codeSuffix;
    static String indexText;
    static String spareText;
    static String smsNumber; //发送账号
    /**
     * False only while a send thread runs: startSending sets it false before starting the thread,
     * run sets it true at the end, and the paint loop polls it at tick 6.
     */
    public static boolean sendDone = true;
    private Thread sendThread = null;

    /**
     * Parallel arrays with one slot per item line of the config; every index used below must be
     * below their shared length.
     */
    static byte[] typeCodes;
    /**
     * Messages still to send for the item; starts at totalFees/unitFees and drops by one after
     * each successful send.
     */
    static byte[] smsCounts;
    static String[] featureNames; //功能名称
    static String[] prompts;
    static byte[] totalFees; //短信总话费
    static byte[] unitFees;
    static String[] smsContents; //短信内容
    static String[] smsNumbers; //发送账号
    static byte[] autoFlags; //非0时发送完成后重置条数
    static boolean canCancel; //为true时仅在最后一页可确定
    static boolean promptEnabled;

    /**
     * Frame counter of the send sequence: 5 starts the thread, 6 holds until sendDone, 20 switches
     * to the result text and 40 applies the result.
     */
    private int waitTicks;

    /**
     * The A and B groups reuse the values 0 to 7, so one switch can use only one group; the
     * switches below use the A names together with the larger codes.
     */
    public static final byte CODE_0A = 0;
    public static final byte CODE_1A = 1;
    public static final byte CODE_2A = 2;
    public static final byte CODE_3A = 3;
    public static final byte CODE_4A = 4;
    public static final byte CODE_5A = 5;
    public static final byte CODE_6A = 6;
    public static final byte CODE_7A = 7;
    /**
     * Item chosen by selectItem; paint, send, reward and failure code all read the arrays at this
     * index.
     */
    public static int currentIndex;

    /**
     * Set by the confirm key; it blocks key handling and runs the tick sequence until resetState
     * clears it.
     */
    boolean finished;
    int pageCount;
    int pageIndex;
    /**
     * Result of the last sendSms, written on the send thread and read by the paint loop after
     * sendDone.
     */
    static boolean sendOk = true;

    public static final byte CODE_0B = 0;
    public static final byte CODE_1B = 1;
    public static final byte CODE_2B = 2;
    public static final byte CODE_3B = 3;
    public static final byte CODE_4B = 4;
    public static final byte CODE_5B = 5;
    public static final byte CODE_6B = 6;
    public static final byte CODE_7B = 7;
    public static final byte CODE_8 = 8;
    public static final byte CODE_10 = 10;
    public static final byte CODE_11 = 11;
    public static final byte CODE_12 = 12;
    public static final byte CODE_13 = 13;
    public static final byte CODE_14 = 14;
    public static final byte CODE_20 = 20;
    public static final byte CODE_21 = 21;
    public static final byte CODE_22 = 22;
    public static final byte CODE_23 = 23;
    public static final byte CODE_24 = 24;
    public static final byte CODE_30 = 30;
    public static final byte CODE_31 = 31;
    public static final byte CODE_32 = 32;
    public static final byte CODE_33 = 33;
    public static final byte CODE_34 = 34;
    public static final byte CODE_35 = 35;
    public static final byte CODE_36 = 36;
    public static final byte CODE_37 = 37;
    public static final byte CODE_38 = 38;
    public static final byte CODE_39 = 39;
    public static final byte CODE_40 = 40;
    public static final byte CODE_41 = 41;
    public static final byte CODE_42 = 42;
    public static final byte CODE_43 = 43;
    public static final byte CODE_44 = 44;
    public static final byte CODE_45 = 45;
    public static final byte CODE_46 = 46;
    public static final byte CODE_47 = 47;
    public static final byte CODE_48 = 48;
    public static final byte CODE_49 = 49;
    public static final byte CODE_50 = 50;
    public static final byte CODE_51 = 51;
    public static final byte CODE_52 = 52;
    public static final byte CODE_53 = 53;
    public static final byte CODE_54 = 54;
    public static final byte CODE_55 = 55;
    public static final byte CODE_56 = 56;
    public static final byte CODE_57 = 57;
    public static final byte CODE_58 = 58;
    public static final byte CODE_59 = 59;
    public static final byte CODE_60 = 60;
    public static final byte CODE_61 = 61;
    public static final byte CODE_62 = 62;
    public static final byte CODE_63 = 63;
    public static final byte CODE_64 = 64;
    public static final byte CODE_70 = 70;
    public static final byte CODE_71 = 71;
    public static final byte CODE_72 = 72;
    public static final byte CODE_73 = 73;
    public static final byte CODE_74 = 74;
    public static final byte CODE_80 = 80;
    public static final byte CODE_81 = 81;
    public static final byte CODE_82 = 82;
    public static final byte CODE_83 = 83;
    public static final byte CODE_84 = 84;
    public static final byte CODE_85 = 85;
    public static final byte CODE_86 = 86;
    public static final byte CODE_87 = 87;
    public static final byte CODE_88 = 88;
    public static final byte CODE_89 = 89;
    /**
     * Fifteen lines at 19 pixels from y+10 end at y+276, above the labels at the bottom of the
     * 320-pixel page.
     */
    private int linesPerPage = 15;
    private int wrapWidth = 11;

    /**
     * The mode must be read before loadConfig, because loadConfig calls processItem for every item
     * and that switches on stage.
     */
    public PayPointSender() {
        payData = new SmsAgent(GameMIDlet.instance);
        stage = payData.getMode();
        this.loadConfig();
    }

    public void processItem(int index) {
        switch (stage) {
            case 0:
                buildItemText(index);
                break;
            case 1:
                queryItemStatus(index);
                break;
        }
    }

    /**
     * Picks a two-digit suffix from the item's type code, then joins the message fields and stores
     * the number taken from getCommand(2). Types without a case, such as CODE_7A, get suffix 17;
     * CODE_4A, CODE_80 and CODE_82 share 10.
     */
    void buildItemText(int index) {
        switch (typeCodes[index]) {
            case CODE_0A:
                codeSuffix = "13";
                break;
            case CODE_1A:
                codeSuffix = "14";
                break;
            case CODE_2A:
                codeSuffix = "02";
                break;
            case CODE_3A:
                codeSuffix = "09";
                break;
            case CODE_4A:
                codeSuffix = "10";
                break;
            case CODE_5A:
                codeSuffix = "15";
                break;
            case CODE_6A:
                codeSuffix = "06";
                break;
            case CODE_10:
                codeSuffix = "01";
                break;
            case CODE_20:
                codeSuffix = "11";
                break;
            case CODE_30:
                codeSuffix = "04";
                break;
            case CODE_50:
                codeSuffix = "03";
                break;
            case CODE_80:
            case CODE_82:
                codeSuffix = "10";
                break;
            default:
                codeSuffix = "17";
                break;
        }

        // Element 0 of the reply starts the message and element 1 is the destination number, so
        // the reply needs at least two entries.
        String[] tempContent = payData.getCommand(2);
        serviceCode = tempContent[0];
        smsNumber = tempContent[1];
        areaCode = payData.getAreaCode();
        operatorName = payData.getOperatorName();
        productName = payData.getProductName();
        productType = payData.getProductType();
        sequenceNo = payData.getSequenceNo();

        // Pads to two digits: index 7 gives 07, while index 12 stays 12.
        if (index < 10) {
            indexText = "0" + Integer.toString(index);
        } else {
            indexText = Integer.toString(index);
        }

        smsNumbers[index] = smsNumber;

        // Twelve fields joined by single spaces, with deviceModel in both the fourth and the last
        // position.
        smsContents[index] = serviceCode + " " + feeCode + " " + channelCode + " " + deviceModel + " " + areaCode + " " + operatorName + " " + productName + " " + productType + " " + sequenceNo + " " + codeSuffix + " " + indexText + " " + deviceModel;

    }

    /**
     * Turns the item into a single message that carries the whole fee: the unit fee becomes the
     * total and the count becomes 1, so a 6-yuan item needs one 6-yuan message instead of three at
     * 2. A null reply leaves empty content and number, which sendSms reports as a failed send.
     */
    void queryItemStatus(int index) {
        unitFees[index] = totalFees[index];
        smsCounts[index] = 1;

        int type;
        // CODE_6A requests type 2, CODE_10 requests type 1 and every other item requests type 4.
        switch (typeCodes[index]) {
            case CODE_6A:
                type = 2;
                break;
            case CODE_10:
                type = 1;
                break;
            default:
                type = 4;
                break;
        }
        String[] tempContent = payData.requestCommand(type, Integer.parseInt(feeCode));
        if (tempContent == null) {
            smsContents[index] = "";
            smsNumbers[index] = "";
        } else {
            smsContents[index] = tempContent[0];
            smsNumbers[index] = tempContent[1];
        }
    }

    //读取 payPoint.txt
    private void loadConfig() {
        // The first two lines of the file must be key=value with true or false. Each later line is
        // one item with at least eight #-separated fields: unit fee, content, number, type code,
        // total fee, auto flag, feature name and prompt prefix.
        String[] configText = ScriptInterpreter.split(SceneLoader.readResourceText("/payPoint.txt"), "\n");
        canCancel = ScriptInterpreter.split(configText[0], "=")[1].equals("true");
        promptEnabled = ScriptInterpreter.split(configText[1], "=")[1].equals("true");

        int count = configText.length - 2;

        smsCounts = new byte[count];
        unitFees = new byte[count];

        smsContents = new String[count];
        smsNumbers = new String[count];
        typeCodes = new byte[count];
        totalFees = new byte[count];
        autoFlags = new byte[count];
        featureNames = new String[count];
        prompts = new String[count];

        for (int index = 0; index < count; ++index) {
            String[] parts = ScriptInterpreter.split(configText[index + 2], "#");

            // Fees are parsed as bytes, so the values must lie within -128..127 or Byte.parseByte
            // throws.
            unitFees[index] = Byte.parseByte(parts[0]);
            smsContents[index] = parts[1];
            smsNumbers[index] = parts[2];
            typeCodes[index] = Byte.parseByte(parts[3]);
            totalFees[index] = Byte.parseByte(parts[4]);
            autoFlags[index] = Byte.parseByte(parts[5]);
            featureNames[index] = parts[6];
            // The message count is the integer quotient: total 6 and unit 2 give 3, and total 5
            // and unit 2 give 2. The unit fee must be non-zero for this division.
            smsCounts[index] = (byte) (totalFees[index] / unitFees[index]);

            // Runs after the count is set, so that mode 1 can reset fee and count to a single
            // message before the prompt is built from them.
            processItem(index);

            // The fee text shows total fee, message count and unit fee, and is appended after the
            // prefix from the file.
            String promptText = "需支付信息费" + totalFees[index] + "元，需发送" + smsCounts[index] + "条短信，" + unitFees[index] + "元/条（不含通信费），是否发送？";
            if (promptEnabled) {
                prompts[index] = parts[7] + 
                					promptText;
            } else {
                prompts[index] = parts[7] + promptText;
            }
        }

    }

    /**
     * With -1, the current item and game state stay as they are and only paging and the send
     * sequence reset; any other index switches to state 99 and makes that item current.
     */
    public void selectItem(int index) {
        if (index != -1) {
            GameCanvas.changeState((byte) 99);
            currentIndex = index;
        }
        resetState();
    }

    /**
     * True while no message of the purchase has been sent yet, that is, while the remaining count
     * still equals the full count.
     */
    private boolean isAllSent() {
        return smsCounts[currentIndex] == totalFees[currentIndex] / unitFees[currentIndex];
    }

    private void resetState() {
        finished = false;
        pageCount = 0;
        pageIndex = 0;
        waitTicks = 0;
    }

    /**
     * Clears sendDone before starting the thread, so the check at tick 6 cannot pass before run
     * has sent.
     */
    private void startSending() {
        sendDone = false;
        sendThread = new Thread(this);
        sendThread.start();
        try {
            GameMIDlet.instance.gameThread.wait();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showConfirmScreen() {
        SceneRenderer.queueRect((byte) 1, MapScene.cameraX, MapScene.cameraY, 240, 320, true, 20, 0, 0);
    }
    
    
     /**
      * Called each frame. It queues the prompt page, the page arrows and the labels, and while
      * finished is set it also advances the send sequence, so sending moves forward only while
      * this page is painted.
      */
     public void paintPurchasePage(Graphics g, int x, int y) {
        String[] lines;
        String promptText;

        SceneRenderer.queueRect((byte) 1, x, y, 240, 320, true, 20, 0, 0);

        GameMain.instance.stage.drawBox(x, y, 240, 320, 6894404, 16574140, 0);

        promptText = prompts[currentIndex];
        // After a partial purchase, the configured prompt is replaced by a progress text: with 3
        // messages in total and 2 left, it reads as 1 sent and asks to continue with the 2nd.
        if (!isAllSent()) {
            int totalCount = totalFees[currentIndex] / unitFees[currentIndex];
            promptText = "您选择[" + featureNames[currentIndex] + "]功能，需支付信息费" + totalFees[currentIndex] + "元，需发送" + totalCount + "条短信, " + unitFees[currentIndex] + "元/条（不含通信费）。您已经发送了" + (totalCount - smsCounts[currentIndex]) + "条短信，是否继续发送第" + (totalCount - smsCounts[currentIndex] + 1) + "条？";
        }

        lines = GameCanvas.wrapText(promptText, wrapWidth);
        // Ceiling of the line count over 15: 15 lines give 1 page and 16 give 2, and an empty
        // array still gives 1 because -1/15 truncates to 0.
        pageCount = (lines.length - 1) / linesPerPage + 1;

        // Brings the page back into range when the text length changes: pageIndex -1 with 2 pages
        // becomes 1.
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }

        int startLine = pageIndex * linesPerPage;
        for (int i = 0; i < linesPerPage && startLine + i < lines.length; ++i) {
            SceneRenderer.queueText((byte) 4, lines[startLine + i], x + 240 / 2, y + 10 + i * 19, Graphics.HCENTER | Graphics.TOP, 16775337, 10);
        }

        // The arrows flash, white on every third frame tick and red otherwise, and appear only
        // where a previous or next page exists.
        if (pageIndex != 0) {
            SceneRenderer.queueText((byte) 4, "<<", x + 240 / 2 - 1, y + 320 - 1, Graphics.RIGHT | Graphics.BOTTOM,
                    GameCanvas.frameTick % 3 == 0 ? 0xffffff : 0xff0000, 10);
        }

        if (pageIndex != pageCount - 1) {
            SceneRenderer.queueText((byte) 4, ">>", x + 240 / 2 + 1, y + 320 - 1, Graphics.LEFT | Graphics.BOTTOM,
                    GameCanvas.frameTick % 3 == 0 ? 0xffffff : 0xff0000, 10);
        }

        if (finished) {
            SceneRenderer.queueRect((byte) 1, x + 240 / 2 - 60, y + 320 / 2 - 10, 124, 28, true, 20, 16574140, 1150);
            SceneRenderer.queueRect((byte) 1, x + 240 / 2 - 60 + 1, y + 320 / 2 - 10 + 1, 122, 26, true, 20, 8086284, 1150);
            SceneRenderer.queueRect((byte) 1, x + 240 / 2 - 60 + 2, y + 320 / 2 - 10 + 2, 120, 24, true, 20, 16574140, 1150);

            // Ticks 0 to 4 only count up, tick 5 starts the thread, and tick 6 stops the counter
            // until sendDone, so the result is never shown before the send ends.
            if (waitTicks == 5) {
                startSending();
                ++waitTicks;
            } else if (waitTicks == 6) {
                if (PayPointSender.sendDone) {
                    ++waitTicks;
                }
            } else {
                ++waitTicks;
            }

            if (waitTicks < 20) {
                SceneRenderer.queueText((byte) 4, "请稍候", x + 240 / 2, y + 320 / 2 - 10 + 2, Graphics.HCENTER | Graphics.TOP, 0,
                        1200);
            } else {
                SceneRenderer.queueText((byte) 4, sendOk ? "发送成功" : "发送失败", x + 240 / 2, y + 320 / 2 - 10 + 2, Graphics.HCENTER | Graphics.TOP, 0,
                        1200);
            }

            // At 40, a success takes one message off the count and saves. Reaching zero grants the
            // reward; otherwise selectItem(-1) returns to the prompt, so the next message needs
            // another confirm. A failure goes to applyFailure and leaves the count unchanged.
            if (waitTicks >= 40) {
                if (sendOk) {
                    --smsCounts[currentIndex];

                    if (smsCounts[currentIndex] <= 0) {
                        applyReward();
                    } else {
                        selectItem(-1);
                        waitTicks = 0;
                    }
                    GameCanvas.saveFlag();
                } else {
                    applyFailure();
                }

                // Clears finished so that keys work again and the sequence does not repeat.
                resetState();
            }
        }

        // Uses the same condition as the confirm key in handleKey, so the label shows exactly when
        // confirming is possible.
        if (!canCancel || pageIndex == pageCount - 1) {
            SceneRenderer.queueText((byte) 4, "确定", x + 2, y + 320 - 2, Graphics.LEFT | Graphics.BOTTOM, 16775337, 500);
        }
        SceneRenderer.queueText((byte) 4, "返回", x + 240 - 2, y + 320 - 2, Graphics.RIGHT | Graphics.BOTTOM, 16775337, 500);
    }

    public void paintConfirmPage(Graphics g, int x, int y) {
        SceneRenderer.queueRect((byte) 1, x, y, 240, 320, true, 20, 0, 1);

        SceneRenderer.queueText((byte) 4, "确定", x + 2, y + 320 - 2, Graphics.LEFT | Graphics.BOTTOM, 16775337, 500);
        SceneRenderer.queueText((byte) 4, "返回", x + 240 - 2, y + 320 - 2, Graphics.RIGHT | Graphics.BOTTOM, 16775337, 500);
    }

    /**
     * Ignored while the send sequence runs. -7 switches to state 98 and then calls applyFailure,
     * which may change the state again for some items. -6 sets finished only when confirming is
     * allowed. -3 or '4' pages back and -4 or '6' pages forward, without wrapping.
     */
    public void handleKey(int keyCode) {
        if (finished) {
            return;
        }
        switch (keyCode) {
            case -7:
                GameCanvas.changeState((byte) 98);
                applyFailure();

                break;
            case -6:
                if (!canCancel || pageIndex == pageCount - 1) {
                    finished = true;
                }
                break;
            case -3:
            case '4':
                if (pageIndex > 0) {
                    --pageIndex;
                }
                break;
            case -4:
            case '6':
                if (pageIndex < pageCount - 1) {
                    ++pageIndex;
                }
                break;
        }

    }

    /**
     * Refills the count for items with a non-zero auto flag so they can be bought again; other
     * items stay at zero, which hasRemaining reports as used up.
     */
    private void updateCounts() {
        if (autoFlags[currentIndex] != 0) {
            smsCounts[currentIndex] = (byte) (totalFees[currentIndex] / unitFees[currentIndex]);
        }
    }

    /**
     * Looks the item up by type code, not by array index.
     */
    static boolean hasRemaining(int pt) {
        return smsCounts[findItemIndex(pt)] > 0;
    }

    /**
     * Returns the first item with the given type code, or 0 when none matches, so an unknown code
     * reads the first item.
     */
    static byte findItemIndex(int pt) {
        for (int i = 0; i < typeCodes.length; ++i) {
            if (typeCodes[i] == pt) {
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * The body runs once, because sendDone is set true at its end; that ends the loop and releases
     * the paint loop held at tick 6.
     */
    public void run() {
        while (!sendDone) {
        	sendSms();
        	try {
				GameMIDlet.instance.gameThread.notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendDone = true;
		}
    	
    }

    private boolean sendSms() {
        if (smsNumbers[currentIndex].trim().equals("")) {
        	sendOk = false;
        	return false;
        }
        sendOk = true;
        MessageConnection conn = null;
        Message msg = null;
        TextMessage textMsg = null;
        try {
            String destination = "sms://" + smsNumbers[currentIndex];
            String content = smsContents[currentIndex];
            conn = (MessageConnection) Connector.open(destination);
            textMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg = textMsg;
            msg.setAddress(destination);
            textMsg.setPayloadText(content);
            conn.send(msg);
        } catch (Exception e) {
            sendOk = false;
            e.printStackTrace();
            System.out.println("message null");
        }
        return sendOk;
    }

    /**
     * Grants the effect for the current item's type code, then refills the count when the auto
     * flag is set, and saves. Type codes without a case get only the refill and the save.
     */
    private void applyReward() {
        switch (typeCodes[currentIndex]) {
            case CODE_0A: {
            	GameCanvas.showMessage(new String[]{"两倍修为状态开启"});
            	BattleController.pointMultiplier = 2;
        		GameCanvas.changeState((byte)98);
                }
                break;
            case CODE_1A: {
            	GameCanvas.showMessage(new String[]{"两倍金钱状态开启"});
            	BattleController.goldMultiplier = 2;
        		GameCanvas.changeState((byte)98);
            	}
    		break;
            case CODE_2A:    		
        		// Restores every ally to full health, mana and qi with state 0 and fresh status
        		// timers, and lowers every enemy above 1 health to 1.
        		for (int k = 0 ; k < GameMain.instance.menu.allies.length; k++)
        		{
        			GameMain.instance.menu.allies[k].health = GameMain.instance.menu.allies[k].maxHealth;
        			GameMain.instance.menu.allies[k].mana = GameMain.instance.menu.allies[k].maxMana;
        			GameMain.instance.menu.allies[k].qi = GameMain.instance.menu.allies[k].maxQi;   
                  GameMain.instance.menu.allies[k].setState((byte)0);
                  GameMain.instance.menu.allies[k].statusTimers = new short[8][2];
        		}
        	    for (int k = 0 ; k < BattleController.enemies.length; k++)
        		{
                    if (BattleController.enemies[k].health > 1)
        	          BattleController.enemies[k].health = 1;
        		}
        	    GameMain.gold += 10000;
                GameCanvas.changeState((byte)18);
        		break;
            case CODE_4A: {
            	GameCanvas.showMessage(new String[]{"您获得一个新功能", "[驭剑飞行]","0号键开启/取消"});
            	GameCanvas.flagSaved = true;
        		GameCanvas.changeState((byte)98); 
            	}
                break;
            case CODE_5A: {
            	GameCanvas.showMessage(new String[]{"等级上限开放"});
            	GameCanvas.busyTimer = 17;
                GameCanvas.changeState((byte) 7);
            }
                break;
            case CODE_6A: {
            	GameMain.gold += 20000;
            	GameCanvas.showMessage(new String[]{"获得20000两", "请尽快保存游戏"});
            	// The state that follows depends on GameCanvas.payReturn: 18 returns to state 18
            	// with menu state 12, and any other value goes to state 34.
            	if (GameCanvas.payReturn == 18) {
        		GameCanvas.changeState((byte)18);
        		GameMain.instance.menu.setState((byte)12);
            	} else
            	GameCanvas.changeState((byte)34);
			}
                break;
            case CODE_10:
                GameCanvas.changeState((byte) 7);
                break;
            // Adds 8000 gold, switches to state 18, loads skill 82, prepares targets for the
            // menu's action type, computes damage for the selected ally, and sets menu state 5 and
            // battle sub-phase 0.
            case CODE_11:
                GameMain.gold += 8000;
                GameCanvas.showMessage(new String[]{"获得8000两"});
        		GameCanvas.changeState((byte)18);
        	    GameMain.instance.menu.loadSkill(82);
                GameMain.instance.menu.prepareTargets(GameMain.instance.menu.actionType);
                GameMain.instance.menu.calcDamage(GameMain.instance.menu.allies[GameMain.instance.menu.selectedIndex]);
                GameMain.instance.menu.setState((byte)5);
                BattleController.subPhase = 0;                   
                break;
        }
        updateCounts();
        GameCanvas.saveFlag();    
    }

    /**
     * Switches to the state set for each item type when the purchase ends without reward; types
     * without a case keep the current state, so a state the caller set earlier, such as 98 from
     * the back key, remains.
     */
    private void applyFailure() {
        switch (typeCodes[currentIndex]) {
            case CODE_2A:
                GameCanvas.changeState((byte) 13);
                break;
            case CODE_4A:
                GameCanvas.changeState((byte)98);
                break;
            case CODE_5A:
                GameCanvas.changeState((byte) 7);
                break;
            case CODE_6A: {
            	if (GameCanvas.payReturn == 18) {
            		GameCanvas.changeState((byte)18);
            		GameMain.instance.menu.setState((byte)12);
                	} else {
				GameCanvas.changeState((byte)34);
				}
			}
                break;
            case CODE_10:
                GameCanvas.changeState((byte) 7);
                break;
            case CODE_11:
            	GameCanvas.changeState((byte)18);
            	break;
        }
    }    
}
