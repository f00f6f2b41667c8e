/*
 * Sends the text of an SmsTask through Wireless Messaging API connections on its own thread. run
 * checks the task fields, marks it as sending, then sends to port 0 firstCount times and to port 1
 * secondCount times, opening and closing a new connection for each message. Afterwards it either
 * hands over to task.waitForReply or reports a result of 0 or 1 to the task's receiver.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信发送线程 核心发送短信是在此类中实现
 */
public final class SmsSender extends Thread {
    
    // 短信任务类，定义发送短信需要的全部信息
    private SmsTask task;
    
    
    public SmsSender(SmsTask task) {
        this.task = task;
    }
    
    
    private static void closeQuietly(MessageConnection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    public final void run() {
        int i = 0;
        int length;
        int result = 0;
        /**
         * 确认短信数据被正确赋值
         */
        if (task.message == null || task.target == null || task.ports == null
                || task.ports[0] == null && task.ports[1] == null) {
            // Returning here leaves the task unmarked as sending and its receiver not notified.
            return;
        }
        task.setSending(true);
        length = task.ports.length;
        for (i = 0; i < length; i++) {
            if (task.ports[i] == null) {
                continue;
            }
            /*
             * task.firstCount 是第一条指令的发送次数;task.secondCount 是第二条指令的发送次数.
             */
            try {
                // Only indices 0 and 1 send; any further port entries fall to the default case and
                // are skipped.
                switch (i) {
                case 0:
                    for (int n = 0; n < task.firstCount; n++) {
                        this.sendToPort(i);
                    }
                    break;
                case 1:
                    for (int n = 0; n < task.secondCount; n++) {
                        this.sendToPort(i);
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                // An exception ends the remaining repeats for this port only; the loop goes on
                // with the next port.
                e.printStackTrace();
                result = 1;
            }
        }
        // Any failed send makes the result 1 when no reply is awaited.
        if (task.receiver.waiting) {
        	System.out.println("Start Receive Waitint...");
            task.waitForReply();
        } else {
            // 不等待回复短信，直接通知结果
            task.receiver.notifyResult(result);
        }
    }
    
    
    /**
     * The connection is closed on both paths; a failure is rethrown as a plain Exception carrying
     * only the cause's text.
     */
    public final void sendToPort(int i) throws Exception {
    	
    	MessageConnection conn = null; 
    	
        try {
        	conn = (MessageConnection) Connector.open(task.ports[i]);
        	TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
        	msg.setPayloadText(task.message);  //需要发送的短信
        	conn.send(msg);
        	closeQuietly(conn);
        	System.out.println("openport="+task.ports[i]+" sendAddress="+task.ports[i]+" smsMsg="+task.message);
        } catch (Exception e) {
            closeQuietly(conn);
            throw new Exception(e.toString());
        }
    }
}
