/*
 * Sends a numbered run of text messages to a JMS queue in one transacted session, then a body-less
 * marker message, and commits so the whole batch is released together. main takes the queue and
 * factory names from the command line and resolves both through lookupJNDI, which builds one
 * InitialContext lazily and reuses it. It then creates the connection, session and sender in that
 * order. The JMS objects sit in static fields so the setup block and the send block share them,
 * and the connection is closed on each exit after setup.
 */
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class QueueSenderExample 
{
    // Static attributes ----------------------------------------------------.	
    private static QueueConnectionFactory queueConnectionFactory = null;
    private static QueueConnection queueConnection = null;
    private static QueueSession queueSession = null;
    private static QueueSender queueSender = null;
    private static Queue queue = null;
    /**
     * Only a default: args[1] replaces it before the first lookup.
     */
    private static String QUEUECONFACT = "QueueConnectionFactory";
    private static String myname = QueueSenderExample.class.getName();
    /**
     * Created by the first lookupJNDI call and reused by the second, so both names resolve in the
     * same naming context.
     */
    private static javax.naming.InitialContext context = null;
	// Public ---------------------------------------------------------------

    public static void main(String[] args)
    {
        String queueName = null;
        String messageText = "Sample message #";
        int numMessages = 10;
        
        // With fewer than two arguments the program exits with status 1 before any lookup or
        // connection is attempted.
        if (args.length < 2) {
            System.out.println("usage: java " + myname +" <queue_name> <factory_name> [<number_of_messages>]");
            System.exit(1);
        }
        
        queueName = args[0];
        QUEUECONFACT = args[1];
        
        // A non-numeric third argument throws NumberFormatException straight out of main, since
        // this line is outside both try blocks.
        if (args.length >= 3)
            numMessages = Integer.parseInt(args[2]);
            
        //setup connections and session
        try {
            System.out.print("looking up " + QUEUECONFACT +" ...");
            queueConnectionFactory = 	
                (QueueConnectionFactory)lookupJNDI(QUEUECONFACT);
            System.out.println("done!!");
            
            System.out.print("creating QueueConnection ...");
            queueConnection = queueConnectionFactory.createQueueConnection();
            System.out.println("done!!");
            
            System.out.print("creating QueueSession ...");
            // Because the session is transacted, sends are held by the provider until commit, and
            // JMS ignores the acknowledge-mode argument.
            queueSession = queueConnection.createQueueSession(true, QueueSession.SESSION_TRANSACTED);
            System.out.println("done!!");
            
            System.out.print("looking up " + queueName + " ...");
            queue = (Queue) lookupJNDI(queueName);
            System.out.println("done!!");
        }
        catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
    
            // The connection is still null if the failure came from the factory lookup or
            // createQueueConnection, so there is nothing to close then.
            if (queueConnection != null) {
                try {
                    queueConnection.close();
                }
                catch (javax.jms.JMSException ee) {}
            }
            // Returning here skips the second try, whose finally would otherwise do the closing,
            // which is why the close is repeated above.
            return;
        }
            
            
        //send and commit select numbers of messages
        try {
            
            System.out.print("creating Sender ...");
            queueSender = queueSession.createSender(queue);
            System.out.println("done!!");
            
            // One TextMessage is reused, and setText replaces its body each pass: with numMessages
            // 3 the bodies are "Sample message #1", "#2" and "#3".
            TextMessage msg = queueSession.createTextMessage();
            
            for (int count=0; count<numMessages; count++) {
                msg.setText(messageText + (count+1));
                System.out.println("Sending message : " + msg.getText());
                queueSender.send(msg);
            }
            
            //send an empty message to signal end of stream
            queueSender.send(queueSession.createMessage());
            
            // Commit releases all numMessages + 1 messages at once; if a send throws, commit is
            // skipped and closing the connection discards the uncommitted sends.
            System.out.print("commiting transaction ...");
            queueSession.commit();
            System.out.println("done!!");
        }
        catch (Exception e){
            System.out.println(e);
            e.printStackTrace();
        }
        finally {
            // Runs whether sending succeeded or failed.
            if (queueConnection != null) {
                try {
                    queueConnection.close();
                }
                catch (javax.jms.JMSException ee) {}
            }
        }
    }

    // Private --------------------------------------------------------------
    
    private static Object lookupJNDI(String jndiName) throws Exception
    {
        Object result = null;
  
        if (context == null) {
            try {
                context = new javax.naming.InitialContext();
            }
            catch(javax.naming.NamingException e) {
                System.err.println("lookupJNDI creatng InitialContext failed.");
                e.printStackTrace();
                // Rethrown after logging so that main's catch closes the connection and returns.
                throw e;
            }
        }
        
        try {
            // The Object is returned uncast; a wrong type shows up as a ClassCastException in
            // main's catch.
            result = context.lookup(jndiName);
        }
        catch(javax.naming.NamingException e) {
            System.err.println("lookupJNDI looking up object failed.");
            e.printStackTrace();
            throw e;
        }
        
        return result;
    }
};
