/*
 * Keeps two persisted score counters in static fields, the total earned in play and the points
 * waiting for upload, read from and written to Storage under the keys "PlayScore" and "UpScore".
 * addScore adds to both, scaling the pending share by the numerator/denominator ratio and capping
 * it at 5000. run, started on a new thread by startUpload, sends the pending score with its digits
 * mapped to letters through the shared SmsFeeApi, then zeroes and saves both counters and tells
 * Bootstrap whether it worked. All state is static, so every instance works on the same counters
 * and API.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

public final class ScoreUploader implements Runnable {
    public static String serviceId = "";  	// SMS统一支付的业务ID
	public static String channelId = "";  	// SMS统一支付的渠道id
	
	public static SmsFeeApi smsApi = null;
  
    public static int scale_numerator = 1;     // 换积分比 
    public static int scale_denominator = 1;   // 比如1:1表示 1积分换1档

  	
    public static int upScore;
    public static int playScore;
  
    public static boolean sendSuccess = false;
    /**
     * Holds the upload thread; clearThread drops it under the instance lock when run finishes.
     */
    private volatile Thread t = null;

    /*
     * 该模块负责积分相关的处理，主要有：1、构建短信的内容；
     * 			     2、通过短信上传积分；
     *				 3、对分数的换算；
     *				 4、对分数的持久化；
     */
  
    public ScoreUploader(SmsFeeApi smsApi){
    	// Assigns the static field, so each new instance replaces the API used by all instances.
    	this.smsApi = smsApi;
    }
    
    // 计算出将未上传积分数值
    private static int scaleByRatio(int score) {
        // Multiplies before dividing and integer division truncates: ratio 3:2 and score 5 give 15
        // / 2 = 7. A zero denominator throws ArithmeticException.
        return score * scale_numerator / scale_denominator;
    }

    /** 上传积分成功后，调用将积分清零*/
    private static void resetScores() {
        // Both counters are zeroed and persisted, so the next load reads 0 instead of the uploaded
        // values.
        upScore = 0;
        playScore = 0;
        buildSmsMessage();
        savePlayScore();
        saveUpScore();
    }

    
    /********************************************************************
	 * @Function: loadPlayScore				
	 * @Description:  读取本次游戏所得到积分
	 * @Param: none									
	 * @Return: int  加载出来的分数从本地档案获取
	 ***********************************************************************/
    public static int loadPlayScore() {
        String stored;
        // A missing entry counts as zero and is written back so later reads find it; stored text
        // that is not a number makes Integer.parseInt throw NumberFormatException.
        if ((stored = Storage.read("PlayScore")) == null) {
            playScore = 0;
            savePlayScore();
        } else {
            playScore = Integer.parseInt(stored);
        }
        return playScore;
    }

   
    	
    /**************************************************************************
	 * @Function: mapDigitsToLetters								
	 * @Description: 将拼接成的字节串的digits 进行一次转化						
	 * @Param: String digits 原始得到的字节串  						
	 * @Return: String转化后的字节串				
	 **************************************************************************/
    private static String mapDigitsToLetters(String digits) {
    
        StringBuffer sb = new StringBuffer();
        // Each digit becomes exactly one letter from the fixed table, and any other character,
        // such as the minus sign of a negative score, is dropped.
        for (int i = 0; i < digits.length(); i++) {
            switch (digits.charAt(i)) {
                case '0':
                    sb.append("g");
                    break;

                case '1':
                    sb.append("a");
                    break;

                case '2':
                    sb.append("m");
                    break;

                case '3':
                    sb.append("e");
                    break;

                case '4':
                    sb.append("p");
                    break;

                case '5':
                    sb.append("o");
                    break;

                case '6':
                    sb.append("i");
                    break;

                case '7':
                    sb.append("n");
                    break;

                case '8':
                    sb.append("s");
                    break;

                case '9':
                    sb.append("g");
                    break;
                    
                default:
                break;
            }
            
        }
        return sb.toString();
    }
    	
    /*****************************************************
	 * @Function: loadUpScore
	 * @Description: 从档案得到未上传的分数
	 * @Param:
	 * @Return: int upScore  未上传的分数值
	 ****************************************************/
    public static int loadUpScore() {
        // Same rule as loadPlayScore: a missing key is stored as 0 and unparsable text throws.
        String s = Storage.read("UpScore");
        if (s == null) {
            upScore = 0;
            saveUpScore();
        } else {
            upScore = Integer.parseInt(s);
        }
        return upScore;
    }

    /**********************************************************
	 * @Function: savePlayScore
	 * @Description:  保存本次游戏所得的分数
	 * @Param: none
	 * @Return:none
	 **********************************************************/
	  private static void savePlayScore() {
        // Storage.write takes the value first and the key second.
        Storage.write(String.valueOf(playScore), "PlayScore");
    }

    /********************************************************************************
	 * @Function: saveUpScore								
	 * @Description: 将未上传的积分保存至本地档案
	 ******************************************************************************/
	private static void saveUpScore() {
        Storage.write(String.valueOf(upScore), "UpScore");
    }
    
	 /******************************************************************************
	 * @Function: addScore							
	 * @Description: 记录本次所得分数，并按比例换算为未上传积分，最多5000分									
	 * @Param: int分数  						
	 * @Return:  none						
	 ******************************************************************************/
    public static void addScore(int score) {
        // The new points are added to this game's stored score, saved first, and their ratio to the
        // stored points not yet uploaded. For example, ratio 2:1, 1000 pending and score 3000 give
        // 7000, which is stored as 5000.
        playScore = loadPlayScore() + score;
        savePlayScore();
        // The pending value is reloaded from storage rather than taken from the field, so the sum
        // starts from what was last persisted.
        upScore = loadUpScore() + scaleByRatio(score);
        if (upScore > 5000) {
            upScore = 5000;  // 最多只能积攒5000
        }
        saveUpScore();
        buildSmsMessage();
    }

    
    /**
     * The denominator is not checked here; passing 0 makes the next addScore throw
     * ArithmeticException.
     */
    public static void setRatio(int num, int den) {
        scale_numerator = num;
        scale_denominator = den;
    }

    


    /**************************************************************************
	 * @Function: buildSmsMessage								
	 * @Description: 创建短信消息体, 上传中的:UPS+分数值
	 * @Param: none							
	 * @Return: none							
	 **************************************************************************/
	  private static void buildSmsMessage() {
        String sms = "";
        StringBuffer sbf = new StringBuffer();
    	sbf.append("544");
		sbf.append(",");
		sbf.append(serviceId);
		sbf.append(",1,");	
		sbf.append(channelId);
		sbf.append("UPS");
		sbf.append(mapDigitsToLetters(String.valueOf(upScore)));
    	sms = sbf.toString();
    }

    private synchronized void clearThread() {
        if (t != null) {
            t = null;
        }
    }

    /** 上传积分实现 */
    public final void run() {
        // Cleared first so that any failure path leaves it false.
        sendSuccess = false;
        try {
        	// If this call throws, the reset below is skipped and the pending points stay stored
        	// for another attempt.
        	smsApi.a("0000", "UPS",mapDigitsToLetters(String.valueOf(upScore)), 0);
            sendSuccess = true;  
            // Scores are cleared only after the send returned, and before Bootstrap is told about
            // the success.
            resetScores();
            Bootstrap.onUploadSuccess();
            Bootstrap.refreshScreen();
        } catch (Exception e) {
            e.printStackTrace();
            sendSuccess = false;
            Bootstrap.onUploadFailure();
        } finally {
            clearThread();
        }
    }

    /** 启动上传线程 */
    public final boolean startUpload() {
        // Returns at once without waiting for run; the returned flag is whatever sendSuccess holds
        // at this moment.
        t = new Thread(this);
        t.start();
        return sendSuccess;
    }
}
