/*
 * Room data access for product info rows in table t3, where c1 holds the product id text and c2 an
 * integer type code. Each public method wraps its work in DBUtil.performSuspending. The two
 * inserts run in a write transaction through ProductInfoInsertAdapter, and query builds an IN list
 * and maps rows back through BillingProductTypeConverter. The static helpers hold the work that
 * the lambdas run on the connection Room provides.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl;
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao;
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo;

public final class ProductInfoDaoImpl implements ProductInfoDao {
    public final BillingProductTypeConverter typeConverter = new BillingProductTypeConverter();
    public final RoomDatabase database;
    public final ProductInfoInsertAdapter insertAdapter;

    public ProductInfoDaoImpl(BillingDatabase_Impl billingDatabase_Impl) {
        this.database = billingDatabase_Impl;
        // Both insert methods share this one adapter.
        this.insertAdapter = new ProductInfoInsertAdapter(this);
    }

    public static final Unit insertAll(ProductInfoDaoImpl productInfoDaoImpl, List list, SQLiteConnection connection) {
        productInfoDaoImpl.insertAdapter.insert(connection, list);
        return Unit.INSTANCE;
    }

    @Override
    public final Object insert(final List<DbProductInfo> list, Continuation<? super Unit> continuation) {
        // false, true means the call is not read-only and runs inside a transaction, so a failing
        // batch insert is rolled back as a whole.
        Object performSuspending = DBUtil.performSuspending(this.database, false, true, connection -> insertAll(this, list, connection), continuation);
        // Passes the suspend marker through; once the write has finished, it returns Unit rather
        // than the block's value.
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    @Override
    public final Object query(final List<String> list, Continuation<? super List<DbProductInfo>> continuation) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM t3 WHERE c1 IN (");
        // One placeholder per id: [a, b, c] gives SELECT * FROM t3 WHERE c1 IN (?,?,?). An empty
        // list gives IN (), which SQLite accepts and which matches no rows.
        StringUtil.appendPlaceholders(builder, list.size());
        final String sql = builder.append(")").toString();
        // The read is read-only and runs without a transaction. The SQL is fixed before the lambda
        // runs, so the placeholder count matches the list size at call time.
        return DBUtil.performSuspending(this.database, true, false, connection -> readProducts(sql, list, this, connection), continuation);
    }

    @Override
    public final Object insert(final DbProductInfo dbProductInfo, Continuation<? super Unit> continuation) {
        // Same write path as the list insert, but for a single entity.
        Object performSuspending = DBUtil.performSuspending(this.database, false, true, connection -> insertOne(this, dbProductInfo, connection), continuation);
        return performSuspending == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? performSuspending : Unit.INSTANCE;
    }

    public static final Unit insertOne(ProductInfoDaoImpl productInfoDaoImpl, DbProductInfo dbProductInfo, SQLiteConnection connection) {
        productInfoDaoImpl.insertAdapter.insert(connection, dbProductInfo);
        return Unit.INSTANCE;
    }

    public static final List<DbProductInfo> readProducts(String sql, List list, ProductInfoDaoImpl productInfoDaoImpl, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        ArrayList<DbProductInfo> products;
        try {
            Iterator iterator = list.iterator();
            // Bind positions are 1-based and follow list order, one per placeholder.
            int i = 1;
            while (iterator.hasNext()) {
                statement.bindText(i, (String) iterator.next());
                i++;
            }
            // Column positions are looked up once; a missing c1 or c2 throws.
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "c1");
            int typeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "c2");
            products = new ArrayList<>();
            while (statement.step()) {
                String text = statement.getText(idIndex);
                // A null c2 reaches the converter as null. Any value that the converter maps to
                // null makes the whole read throw instead of returning a product with no type.
                Integer num = statement.isNull(typeIndex) ? null : Integer.valueOf((int) statement.getLong(typeIndex));
                ConfirmType type = BillingProductTypeConverter.fromInt(num);
                if (type == null) {
                    throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingProductType', but it was NULL.");
                }
                products.add(new DbProductInfo(text, type));
            }
        } finally {
            // Closing in finally frees the statement even if binding or stepping throws.
            statement.close();
        }
        return products;
    }
}
