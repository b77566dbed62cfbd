package pellevan.saykit.core;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase;
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao;
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao;

/**
 * Purchase handling needs: the billing database and its product, validation and
 * failed-confirmation DAOs, plus logging and dispatchers.
 */
public interface PurchaseDeps {
    BillingDatabase getBillingDatabase();

    ProductInfoDao getProductInfoDao();

    Logger getLogger();

    DispatcherProvider getDispatchers();

    PurchaseValidationDao getPurchaseValidationDao();

    FailedConfirmationDao getFailedConfirmationDao();

    // The storage reads the failed confirmations as its dao, and its dispatchers by call.
    FailedConfirmationDao getDao();

    DispatcherProvider dispatchers();
}
