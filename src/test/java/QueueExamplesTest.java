/*
 * Starts one non-persistent broker for the whole class, on the URL read from jndi.properties, then
 * swaps System.out for a stream that files every byte under the thread that wrote it. Each test
 * runs a program's main on its own thread through start. Then finish joins that thread and takes
 * its captured text out of the map, so each test checks exact output blocks. stopBroker puts the
 * real stdout back before stopping the broker.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the sender and the receiver through their own main methods and the shipped jndi.properties,
 * against an embedded ActiveMQ broker on the URL that jndi.properties names.
 */
public class QueueExamplesTest
{
    /**
     * Queue name first, factory name second; a third element, as in the count test, sets how many
     * messages the sender sends.
     */
    private static final String[] NAMES = {"testQueue", "QueueConnectionFactory"};
    private static final String NL = System.lineSeparator();
    // What each program's thread printed, so that a sender and a receiver running together stay apart.
    private static final Map<Thread, ByteArrayOutputStream> printed = new ConcurrentHashMap<>();
    private static PrintStream stdout;
    private static BrokerService broker;

    @BeforeClass
    public static void startBroker() throws Exception
    {
        Properties jndi = new Properties();
        try (InputStream in = QueueExamplesTest.class.getResourceAsStream("/jndi.properties")) {
            jndi.load(in);
        }
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(jndi.getProperty("java.naming.provider.url"));
        broker.start();
        stdout = System.out;
        // Every byte goes into the buffer keyed by the writing thread, so output from broker
        // threads lands under other keys and stays out of a test's text.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.computeIfAbsent(Thread.currentThread(), t -> new ByteArrayOutputStream()).write(b);
            }
        }, true));
    }

    @AfterClass
    public static void stopBroker() throws Exception
    {
        System.setOut(stdout);
        broker.stop();
    }

    @Test
    public void senderWithoutCountSendsTenThatTheReceiverGetsInOrder() throws Exception
    {
        String sent = finish(start(() -> QueueSenderExample.main(NAMES)));
        assertTrue(sent, sent.contains("creating Sender ...done!!" + NL + lines("Sending message : ", 10)
                + "commiting transaction ...done!!"));

        String received = finish(start(() -> QueueSynchReceiver.main(NAMES)));
        assertTrue(received, received.contains("Receiver ready!!" + NL + lines("Received message : ", 10)
                + "commiting ...done!!"));
    }

    @Test
    public void receiverStartedFirstWaitsForTheSender() throws Exception
    {
        Thread receiver = start(() -> QueueSynchReceiver.main(NAMES));
        // Polls until the receiver prints its ready line or 30 seconds pass; before its first
        // print there is no buffer, and String.valueOf turns that into "null", which fails the
        // check without throwing.
        long deadline = System.currentTimeMillis() + 30000;
        while (!String.valueOf(printed.get(receiver)).contains("Receiver ready!!")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(receiver.isAlive());

        // With count 3 the receiver should report exactly Sample message #1 to #3 before
        // committing.
        finish(start(() -> QueueSenderExample.main(new String[] {NAMES[0], NAMES[1], "3"})));
        String received = finish(receiver);
        assertTrue(received, received.contains("Receiver ready!!" + NL + lines("Received message : ", 3)
                + "commiting ...done!!"));
    }

    @Test
    public void failedSetupStopsBothBeforeTheirSecondBlock() throws Exception
    {
        // With a queue name absent from jndi.properties, setup fails, so neither program prints
        // its creation step.
        String[] unknownQueue = {"noSuchQueue", NAMES[1]};
        String sent = finish(start(() -> QueueSenderExample.main(unknownQueue)));
        assertFalse(sent, sent.contains("creating Sender"));

        String received = finish(start(() -> QueueSynchReceiver.main(unknownQueue)));
        assertFalse(received, received.contains("creating Receiver"));
    }

    private static String lines(String prefix, int count)
    {
        // For count 2 this yields two lines ending in #1 and #2, each followed by the platform
        // line separator.
        StringBuilder text = new StringBuilder();
        for (int number = 1; number <= count; number++) {
            text.append(prefix).append("Sample message #").append(number).append(NL);
        }
        return text.toString();
    }

    private static Thread start(Runnable main)
    {
        Thread thread = new Thread(main);
        // Daemon, so a program left blocked cannot keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static String finish(Thread thread) throws InterruptedException
    {
        // Waits at most 30 seconds; a thread still running fails the test instead of hanging it,
        // and removing the entry keeps buffers from piling up across tests.
        thread.join(30000);
        assertFalse("still running", thread.isAlive());
        return printed.remove(thread).toString();
    }
}
