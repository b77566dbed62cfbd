/*
 * One getter for the current ResultValue; implementations decide where it comes from.
 */
package pellevan.saykit.core;

/**
 * Gives the current result, as DelegatingResultSource forwards it.
 */
public interface ResultSource {
    ResultValue getResult();
}
