/*
 * Keeps in public fields every argument that any handler might need, so one class serves all
 * queued work. A constructor sets the type and only the fields its handler reads, leaving the rest
 * at zero or null. Most constructors with a fixed type chain through the general ones, so shared
 * slots such as arg1 and tag are filled in one place. Follow-up work is itself an Event: success
 * and failure hold the events meant for each outcome, as in ClientContext's store request.
 */
package unnamed;

/**
 * One entry of the dispatcher's queue; type selects the handler in CommandDispatcher.run and the
 * other fields carry that handler's arguments.
 */
public class Event {
    public int type;
    public int id;
    public int arg1;
    public int arg2;
    public int arg3;
    public short arg6;
    public short arg7;
    public int arg9;
    public boolean flag;
    public boolean secondFlag;
    public long longArg;
    public long dueMillis;
    public byte tag;
    public byte[] bytes;
    public String text;
    public String[] payload;
    public Throwable error;
    public Runnable runnable;
    public ByteSink target;
    public ByteSink listener;
    public EventSink callbacks;
    public EventSink store;
    public EventSink peer;
    public Event success;
    public Event failure;

    public Event(int type) {
        this.type = type;
    }

    public Event(int type, int arg1) {
        this(type);
        this.arg1 = arg1;
    }

    public Event(int type, int arg1, int arg2) {
        this(type, arg1);
        this.arg2 = arg2;
    }

    public Event(int type, int arg1, byte tag) {
        this(type, arg1);
        this.tag = tag;
    }

    public Event(int type, long longArg, int arg1, byte tag) {
        this(type, arg1, tag);
        this.longArg = longArg;
    }

    /**
     * Type 51: offset lands in arg1 and the last byte in tag, through the (type, long, int, byte)
     * constructor.
     */
    public Event(long longArg, byte[] bytes, int offset, byte tag) {
        this(51, longArg, offset, tag);
        this.bytes = bytes;
    }

    /**
     * Type 55: arg1, arg2 and arg3, then the two shorts in arg6 and arg7 and the last int in arg9.
     */
    public Event(int arg1, int arg2, int arg3, short arg6, short arg7, int arg9) {
        this(55, arg1, arg2);
        this.arg3 = arg3;
        this.arg6 = arg6;
        this.arg7 = arg7;
        this.arg9 = arg9;
    }

    public Event(int type, String text) {
        this(type);
        this.text = text;
    }

    public Event(String[] payload) {
        this(67);
        this.payload = payload;
    }

    public Event(short level, String text, Throwable error) {
        this(20, text);
        this.arg6 = level;
        this.error = error;
    }

    /**
     * Here level goes into arg7 and id into arg6, whereas the error constructor above keeps its
     * level in arg6.
     */
    public Event(int type, short level, short id, String text, long longArg) {
        this(type, text);
        this.arg7 = level;
        this.arg6 = id;
        this.longArg = longArg;
    }

    /**
     * Type 71, with fields in submitData's order: offset in arg1, firstPage in flag, length in
     * arg2 and the page bytes in bytes.
     */
    public Event(int offset, boolean firstPage, String text, int length, byte[] bytes) {
        this(71, text);
        this.arg1 = offset;
        this.flag = firstPage;
        this.arg2 = length;
        this.bytes = bytes;
    }

    public Event(int arg2, ByteSink target) {
        this(4);
        this.arg2 = arg2;
        this.target = target;
    }

    public Event(boolean flag) {
        this(60);
        this.flag = flag;
    }

    public Event(boolean flag, boolean secondFlag) {
        this(8);
        this.flag = flag;
        this.secondFlag = secondFlag;
    }

    public Event(Runnable runnable) {
        this(40);
        this.runnable = runnable;
    }

    /**
     * Type 31: a timer for listener, due once currentTimeMillis reaches dueMillis, with id kept
     * alongside it.
     */
    public Event(ByteSink listener, long dueMillis, int id) {
        this(31);
        this.listener = listener;
        this.dueMillis = dueMillis;
        this.id = id;
    }

    /**
     * A timer is due once its time has come.
     */
    public final boolean isReady() {
        // A dueMillis of 0, or any time already past, is ready at once.
        return PelbeRa.lang.System.currentTimeMillis() >= this.dueMillis;
    }
}
