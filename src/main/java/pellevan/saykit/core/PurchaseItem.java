package pellevan.saykit.core;

/**
 * A purchasable product: its id, price details and confirm type.
 */
public interface PurchaseItem {
    Price getDetails();

    String getId();

    ConfirmType getType();
}
