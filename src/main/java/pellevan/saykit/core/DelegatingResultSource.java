/*
 * Serves getResult by forwarding to the DiComponent passed in, so the result always comes from the
 * container.
 */
package pellevan.saykit.core;

public final class DelegatingResultSource implements ResultTarget, ResultSource {
    public final ResultSource delegate;

    public DelegatingResultSource(DiComponent diComponent) {
        this.delegate = diComponent;
    }

    @Override
    public final ResultValue getResult() {
        return this.delegate.getResult();
    }
}
