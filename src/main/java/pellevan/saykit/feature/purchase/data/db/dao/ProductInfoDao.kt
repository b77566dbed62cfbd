/*
 * Two insert overloads, one for a batch and one for a single row, and a lookup of several ids at
 * once.
 */
package pellevan.saykit.feature.purchase.data.db.dao

import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

/** Table t3: the confirm type of each product id. */
interface ProductInfoDao {
    suspend fun insert(products: List<DbProductInfo>)

    suspend fun insert(info: DbProductInfo)

    suspend fun query(ids: List<String>): List<DbProductInfo>
}
