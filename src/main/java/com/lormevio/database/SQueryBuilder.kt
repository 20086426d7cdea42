package com.lormevio.database

import com.lormevio.database.enums.SDirection

/**
 * 查询条件，设置后交给 [SAbstractDao.execQuery] 或 [SAbstractDao.execCount]
 * @param [dao] 所属 DAO
 * @param [filterList] 过滤条件
 */
class SQueryBuilder<ENTITY : Any>(val dao: SAbstractDao<ENTITY>, val filterList: ArrayList<SFilter>) {
  /** 表名，空值时用 DAO 的表名 */
  var tableName: String? = null
  /** 排序 */
  val orderArgs = arrayListOf<SOrder>()
  /** 是否去重 */
  var isDistinct = false
  /** 最多返回的记录数量 */
  var count: Int? = null
  /** 跳过的记录数量，只与 [count] 一起生效 */
  var offset: Int? = null
}

/**
 * 排序
 * @param [name] 属性名
 * @param [direction] 方向
 */
class SOrder(val name: String, val direction: SDirection = SDirection.ASC)
