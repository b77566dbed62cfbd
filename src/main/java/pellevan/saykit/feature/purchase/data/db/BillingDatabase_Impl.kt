/*
 * Implements the billing database. Each DAO is built from this instance on first access and then
 * reused. The invalidation tracker and clearAllTables both cover tables t1, t2 and t3. The open
 * delegate is a separate object, and it calls back through internalInitInvalidationTracker to set
 * up change tracking on a connection. No type converters or auto-migrations are registered, so
 * schema changes rely on what the builder is given elsewhere.
 */
package pellevan.saykit.feature.purchase.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import pellevan.saykit.core.BillingDatabaseOpenDelegate
import pellevan.saykit.core.FailedConfirmationDaoImpl
import pellevan.saykit.core.ProductInfoDaoImpl
import pellevan.saykit.core.PurchaseValidationDaoImpl
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao

@Suppress("unchecked_cast", "RedundantSuppression")
internal class BillingDatabase_Impl : BillingDatabase() {
  /**
   * Kotlin lazy defaults to synchronized mode, so even concurrent first calls share one DAO
   * instance.
   */
  private val _failedConfirmationDao: Lazy<FailedConfirmationDao> = lazy {
    FailedConfirmationDaoImpl(this)
  }

  private val _purchaseValidationDao: Lazy<PurchaseValidationDao> = lazy {
    PurchaseValidationDaoImpl(this)
  }

  private val _productInfoDao: Lazy<ProductInfoDao> = lazy {
    ProductInfoDaoImpl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = BillingDatabaseOpenDelegate(this)
    return _openDelegate
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Watches the three tables with no shadow tables or views, so observers hear of writes to
    // exactly these tables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "t1", "t2", "t3")
  }

  public override fun clearAllTables() {
    // The false flag tells performClear the schema has no foreign keys to handle while the three
    // tables are emptied.
    performClear(false, "t1", "t2", "t3")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO maps to an empty list, meaning none requires a type converter from the builder.
    _typeConvertersMap.put(FailedConfirmationDao::class, emptyList())
    _typeConvertersMap.put(PurchaseValidationDao::class, emptyList())
    _typeConvertersMap.put(ProductInfoDao::class, emptyList())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The open delegate lives outside this class, where Room's protected tracker setup can't be
   * reached; it calls this instead.
   */
  fun internalInitInvalidationTracker(connection: Any) = internalInitInvalidationTracker(connection as SQLiteConnection)

  /**
   * Returns the same instance on every call after the first.
   */
  public override fun failedConfirmationDao(): FailedConfirmationDao = _failedConfirmationDao.value

  public override fun validationDao(): PurchaseValidationDao = _purchaseValidationDao.value

  public override fun productInfoDao(): ProductInfoDao = _productInfoDao.value
}
