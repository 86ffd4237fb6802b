package androidx.lifecycle;

/**
 * Lifecycle owner of the whole process: a counts started activities, b resumed ones; c and d say
 * that the pause and stop events have been sent to f.
 */
public final class r_2 {

    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public final n_2 f = new n_2();
}
