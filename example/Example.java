/*
 * Wires two classes through a resource manager and prints a greeting, sums 1 to 1000 on a
 * two-thread executor, then writes the negated sum as a variable-length number and its square root
 * into a small buffer and reads both back, before shutting the executor and the manager down.
 */
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import v.common.buf.SingleByteArray;
import v.common.unit.thread.VExecutor;
import v.resource.HatchFactoryResourceMgr;
import v.resource.annotation.VResource;

/**
 * Joins a few parts of v as a caller would.
 * Run: mvn -q -DskipTests package && java -cp target/classes example/Example.java
 */
public class Example {

    /** A resource whose "greeting" comes from the property "greeter.greeting". */
    public static class Greeter {
        private String greeting = "Hello";

        /**
         * PropertyMapper.setProperties with the package greeter turns the key greeter.greeting
         * into a call of this setter.
         */
        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }

        public String greet(String who) {
            return greeting + ", " + who + "!";
        }
    }

    /** A resource that gets the Greeter injected by type. */
    public static class App {
        @VResource
        Greeter greeter;
    }

    public static void main(String[] args) throws Exception {
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr();
        mgr.setProperty("greeter.greeting", args.length > 0 ? args[0] : "Hi");
        mgr.addCellClass("greeter", Greeter.class);
        mgr.addCellClass(App.class);
        mgr.init();
        App app = mgr.getResource(App.class);
        System.out.println(app.greeter.greet("v"));

        VExecutor executor = new VExecutor(2);
        Future<Long> sum = executor.submit(() -> {
            long s = 0;
            // 1 + 2 + ... + 1000 = 500500, the value printed below.
            for (int i = 1; i <= 1000; i++) s += i;
            return s;
        });
        System.out.println("sum 1..1000 on " + executor.coreNum() + " loops: " + sum.get());

        SingleByteArray buf = new SingleByteArray(4);
        // Writes -500500; the returned byte count is printed next to the value read back.
        int bytes = buf.writeNumber(-sum.get());
        buf.writeDouble(Math.sqrt(sum.get()));
        System.out.println("varint " + buf.readNumber() + " in " + bytes + " bytes, sqrt " + buf.readDouble()
                + ", buffer grew to " + buf.capacity() + " bytes");

        executor.shutdown();
        System.out.println("executor ended: " + executor.awaitTermination(10, TimeUnit.SECONDS));
        mgr.destory();
    }
}
