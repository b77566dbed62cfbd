/*
 * Memberless marker interface; UncaughtExceptionHooker is one class that implements it.
 */
package pellevan.saykit.core;

public interface Feature { }
