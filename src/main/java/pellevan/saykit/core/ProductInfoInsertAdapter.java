/*
 * Binds a DbProductInfo to Room's insert statement for t3: the id goes into c1 and the type's code
 * into c2.
 */
package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo;

public final class ProductInfoInsertAdapter extends EntityInsertAdapter {
    public ProductInfoInsertAdapter(ProductInfoDaoImpl dao) {
    }

    @Override
    public final void bind(SQLiteStatement statement, Object entity) {
        DbProductInfo info = (DbProductInfo) entity;
        statement.bindText(1, info.getId());
        ConfirmType type = info.getType();
        Integer code;
        // A null type, or a type whose code is null, writes SQL NULL into c2; otherwise the code
        // is bound as a long.
        if (type != null) {
            code = type.code;
        } else {
            code = null;
        }
        if (code == null) {
            statement.bindNull(2);
            return;
        }
        statement.bindLong(2, code.intValue());
    }

    @Override
    public final String createQuery() {
        // OR REPLACE replaces a row that conflicts on a constraint instead of aborting the insert.
        return "INSERT OR REPLACE INTO `t3` (`c1`,`c2`) VALUES (?,?)";
    }
}
