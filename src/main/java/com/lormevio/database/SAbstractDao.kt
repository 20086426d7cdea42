/*
 * Declares the storage contract that each entity's DAO fulfils. Writes answer a Boolean, select
 * and selectAll only build an SQueryBuilder that the caller may adjust, and execQuery or execCount
 * then runs that builder.
 */
package com.lormevio.database

/**
 * 资料库操作抽象类
 * @param [entityClass] 实体类
 */
abstract class SAbstractDao<ENTITY : Any>(val entityClass: Class<ENTITY>) {
  /**
   * 表名
   */
  abstract fun tableName(): String

  abstract fun insert(entity: ENTITY): Boolean

  abstract fun replace(entity: ENTITY): Boolean

  abstract fun delete(args: List<SFilter>): Boolean

  abstract fun deleteAll(): Boolean

  abstract fun update(entity: ENTITY, projection: ArrayList<String>?, args: List<SFilter>): Boolean

  abstract fun select(args: List<SFilter>): SQueryBuilder<ENTITY>

  abstract fun selectAll(): SQueryBuilder<ENTITY>

  abstract fun execQuery(builder: SQueryBuilder<ENTITY>): ArrayList<ENTITY>

  abstract fun execCount(builder: SQueryBuilder<ENTITY>): Long

  abstract fun relationQuery(table: String, id1: String, id2: String, self: Boolean, idList: ArrayList<Any>): ArrayList<HashMap<String, Any>>
}
