/*
 * Memberless marker interface; it adds nothing beyond what AdComponent declares.
 */
package pellevan.saykit.core;

public interface AdEvents extends AdComponent { }
