package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
   private String text;
   private String shortCode;
   private String address;
   private int requestId;
   private ScrollListener listener;

   public SmsSender(ScrollListener listener) {
      this.shortCode = "1700";
      this.text = "";
      // Default number used if run executes before any send; run rebuilds the address from
      // shortCode anyway.
      this.address = "sms://" + this.shortCode;
      this.listener = null;
      this.listener = listener;
   }

   public final void run() {
      MessageConnection connection = null;
      // Copied once so both outcome callbacks report the id read when this run began.
      int requestId = this.requestId;

      try {
         this.address = "sms://" + this.shortCode;
         connection = (MessageConnection)Connector.open(this.address);
         TextMessage message = (TextMessage)connection.newMessage("text");
         message.setPayloadText(this.text);
         if(this.address != null) {
            message.setAddress(this.address);
         }

         connection.send(message);
         if(this.listener != null) {
            // Returning here skips nothing but the finally block, which still closes the
            // connection.
            this.listener.onSize(2, requestId);
            return;
         }
      } catch (Exception e) {
         if(this.listener != null) {
            this.listener.onSize(1, requestId);
         }
      } finally {
         if(connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   public final boolean send(String number, String text, int requestId) {
      // "12345" passes, while "+8612345" fails on the '+'. An empty string passes, because the
      // loop ends at once with allDigits true. A rejected number returns false and starts no
      // thread.
      if(number.length() > 20) {
         return false;
      } else {
         char[] digits = number.toCharArray();
         int i = 0;

         boolean allDigits;
         while(true) {
            if(i >= digits.length) {
               allDigits = true;
               break;
            }

            if(!Character.isDigit(digits[i])) {
               allDigits = false;
               break;
            }

            ++i;
         }

         if(!allDigits) {
            return false;
         } else {
            this.shortCode = number;
            this.text = text;
            this.requestId = requestId;
            Thread thread;
            (thread = new Thread(this)).start();
            return true;
         }
      }
   }
}
