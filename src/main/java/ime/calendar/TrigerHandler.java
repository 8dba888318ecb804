/*
 * Callback that a TimeTriger runs, on its own thread, when it fires.
 */
package ime.calendar;

public interface TrigerHandler
{
    public void handle();
}
