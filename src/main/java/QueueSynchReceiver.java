/*
 * Drains a JMS queue in one transacted session, printing each text message until a message that is
 * not a TextMessage arrives, then commits all receipts together. main resolves the factory and the
 * queue through lookupJNDI, which creates one InitialContext lazily and reuses it. It then builds
 * the connection, session and receiver, starts the connection, and blocks in a receive loop. The
 * JMS objects are kept in static fields shared by the setup and receive blocks, and the connection
 * is closed on each exit after setup.
 */
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class QueueSynchReceiver
{
    // Static attributes ----------------------------------------------------
	
    private static QueueConnectionFactory queueConnectionFactory = null;
    private static QueueConnection queueConnection = null;
    private static QueueSession queueSession = null;
    private static QueueReceiver queueReceiver = null;
    private static Queue queue = null;
    private static String QUEUECONFACT = "QueueConnectionFactory";
    private static String myname = QueueSynchReceiver.class.getName();
    private static javax.naming.InitialContext context = null;
    
	// Public ---------------------------------------------------------------

    public static void main(String[] args)
    {
        String queueName = null;
        
        // Holds the most recent text message, cast from the received Message.
        TextMessage msg = null;
        
        // With fewer than two arguments the program exits with status 1 before any lookup.
        if (args.length < 2) {
                System.out.println("usage: java " +  myname +" <queue_name> <factory_name>");
                System.exit(1);
        }
        
        queueName = args[0];
        QUEUECONFACT = args[1];
        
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
            // A transacted session means received messages are acknowledged only by commit, not
            // one at a time.
            queueSession = queueConnection.createQueueSession(true,
                                                              QueueSession.SESSION_TRANSACTED);
            System.out.println("done!!");
            
            System.out.print("looking up " + queueName + " ...");
            queue = (Queue) lookupJNDI(queueName);
            System.out.println("done!!");
        }
        catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            // The connection is null when the factory lookup or createQueueConnection failed, and
            // then the close is skipped.
            if (queueConnection != null) {
                try {
                    queueConnection.close();
                }
                catch (javax.jms.JMSException ee) {}
            }
            return;
        }
        
        //receive and commit all messages from the queue
        try {
            // The receiver exists before the connection is started; receive delivers nothing until
            // start is called.
            System.out.print("creating Receiver ...");
            queueReceiver = queueSession.createReceiver(queue);
            System.out.println("done!!");
            
            //receive messages in loop until empty message is received
            queueConnection.start();
            System.out.println("Receiver ready!!");
            while (true) {
                // receive with no timeout blocks until a message arrives, so the loop waits
                // indefinitely if no end marker is ever sent.
                Message message = queueReceiver.receive();
                // Any message that is not a TextMessage ends the loop, including a null return,
                // since null fails the instanceof test.
                if (message instanceof TextMessage) {
                    msg = (TextMessage) message;
                    System.out.println("Received message : " + msg.getText());
                }
                else { //empty message signaling end of stream
                    System.out.print("commiting ...");
                    // Commit acknowledges every message received in the loop at once; if an
                    // exception occurs first, closing without commit leaves those messages for
                    // redelivery.
                    queueSession.commit();
                    System.out.println("done!!");
                    break;
                }
            }
        }
        catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        finally {
            // Runs after commit or after a failure in the receive block.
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
                // Rethrown after logging so main's catch closes the connection and returns.
                throw e;
            }
        }
        
        try {
            // The caller casts the result, so a name bound to the wrong type fails there with
            // ClassCastException.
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
