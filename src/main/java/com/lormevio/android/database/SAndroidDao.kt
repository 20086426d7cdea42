/*
 * Maps entity objects to SQLite rows through Anko's database helpers, each call running inside an
 * SDatabase.use block. The @Column annotations, read by reflection, supply column names and decide
 * which fields are inserted, updated or selected. Filter-based calls turn an SFilter tree into a
 * WHERE string with named placeholders such as {arg0}, plus a matching list of name/value pairs
 * that Anko binds. select and selectAll only wrap the filters in an SQueryBuilder, and execQuery
 * and execCount take such a builder and run it. The pair list is appended to in order, and each
 * placeholder name comes from its size at that moment.
 */
package com.lormevio.android.database

import android.util.Log
import com.lormevio.base.exceptions.SFieldNotFoundException
import com.lormevio.base.extensions.getAllDeclaredField
import com.lormevio.base.extensions.getAllDeclaredFields
import com.lormevio.base.extensions.gennericClass
import com.lormevio.base.extensions.toJson
import com.lormevio.database.SAbstractDao
import com.lormevio.database.SFilter
import com.lormevio.database.SQueryBuilder
import com.lormevio.database.enums.SDirection
import com.lormevio.database.enums.SOps
import javax.persistence.Column
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.replace
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * 资料库操作实体化
 */
abstract class SAndroidDao<ENTITY : Any>(entityClazz : Class<ENTITY>) : SAbstractDao<ENTITY>(entityClazz) {
  companion object {
    val TAG = SAndroidDao::class.java.name
  }

  /**
   * Row parser built from entityClass; execQuery hands it to parseList to turn each result row
   * into an ENTITY.
   */
  internal val parser = SRowParser(entityClass)

  /**
   * 新增内容
   * @param [entity]:内容
   * @return 执行结果，true,成功，false,失败
   */
  override fun insert(entity: ENTITY): Boolean {
    // The block's value becomes id; Anko's insert returns the new row id, or -1 when the insert
    // fails.
    val id = SDatabase.use {
      val listPair = buildInsertValues(entity)
      // Backticks quote the table name, so reserved words and unusual names still work as
      // identifiers.
      insert("`${tableName()}`", *listPair.toTypedArray())
    }
    return id != -1L
  }

  /**
   * 新增或替换内容
   * @param [entity]:内容
   * @return 执行结果，true,成功，false,失败
   */
  override fun replace(entity: ENTITY): Boolean {
    val id = SDatabase.use {
      val listPair = buildInsertValues(entity)
      // Uses SQLite's insert-or-replace, so an existing row that conflicts on a unique key is
      // replaced rather than causing a failure.
      replace("`${tableName()}`", *listPair.toTypedArray())
    }
    return id != -1L
  }

  /**
   * 依据过滤条件删除内容
   * @param [args] 过滤条件
   * @return 执行结果，true,成功，false,失败
   */
  override fun delete(args: List<SFilter>): Boolean {
    SDatabase.use {
      val whereArgs = arrayListOf<Pair<String, Any>>()
      // The clause and whereArgs are filled together; each {argN} placeholder in the clause is
      // bound to the pair with the same name.
      var clause = buildWhereArgList(args, whereArgs)
      delete("`${tableName()}`", clause, *whereArgs.toTypedArray())
    }
    // The number of deleted rows is not checked, so the result is true whenever no exception
    // escapes.
    return true
  }

  /**
   * 删除全部内容
   * @return 执行结果，true,成功，false,失败
   */
  override fun deleteAll(): Boolean {
    SDatabase.use {
      // No where clause is given, so every row of the table is removed.
      delete(tableName())
    }
    return true
  }


  /**
   * 依据过滤条件更新内容
   * @param [entity] 更新内容
   * @param [projection] 限定更新字段，空值或是大小为0,更新所有字段，大于0则只更新对应字段
   * @param [args] 过滤条件
   * @return 执行结果，true,成功，false,失败
   */
  override fun update(entity: ENTITY, projection: ArrayList<String>?, args: List<SFilter>): Boolean {
    SDatabase.use {
      val whereArgs = arrayListOf<Pair<String, Any>>()
      var clause = buildWhereArgList(args, whereArgs)
      // With an empty or null projection, all updatable non-null fields are written; with a
      // projection, only the named fields are written, nulls included.
      val valueList = buildUpdateValues(entity, projection)
      val builder = update("`${tableName()}`", *valueList.toTypedArray())
      builder.whereArgs(clause, *whereArgs.toTypedArray()).exec()
    }
    return true
  }

  /**
   *查询QueryBuilder对象
   * @return [ENTITY]:QueryBuilder对象
   */
  override fun select(args: List<SFilter>): SQueryBuilder<ENTITY> {
    // Copies args so the builder holds its own ArrayList rather than the caller's list.
    var filterList = arrayListOf<SFilter>()
    args.forEach {
      filterList.add(it)
    }
    return SQueryBuilder(this, filterList)
  }

  /**
   *查询QueryBuilder对象
   * @return [ENTITY]:QueryBuilder对象
   */
  override fun selectAll(): SQueryBuilder<ENTITY> {
    return SQueryBuilder(this, arrayListOf())
  }

  /**
   * 依据QueryBuilder对象自定义查询
   * @param [builder]QueryBuilder对象
   * @return [ENTITY]实体内容列表
   */
  override fun execQuery(builder: SQueryBuilder<ENTITY>): ArrayList<ENTITY> {
    var list = arrayListOf<ENTITY>()
    SDatabase.use {
      // A table name set on the builder takes precedence over this DAO's table.
      var queryBuilder = select("`${builder.tableName ?: tableName()}`")
      if (builder.filterList.isNotEmpty()) {
        var whereArgs = arrayListOf<Pair<String, Any>>()
        var clause = buildWhereArgList(builder.filterList, whereArgs)
        Log.d(TAG, "clause=${clause}")
        Log.d(TAG, "whereArgs=${whereArgs.toJson()}")
        queryBuilder.whereArgs(clause, *whereArgs.toTypedArray())
      }
      builder.orderArgs.forEach {
        if (it.direction == SDirection.ASC) {
          // Order names are property names; columnName maps them to @Column names, and the !!
          // throws when a property has no annotated field.
          queryBuilder.orderBy("`${columnName(it.name)!!}`")
        } else {
          queryBuilder.orderBy("`${columnName(it.name)!!}`", SqlOrderDirection.DESC)
        }
      }
      if(builder.isDistinct){
        queryBuilder.distinct()
      }
      // A count alone gives LIMIT count; with an offset, e.g. offset 40 and count 20, rows 41 to
      // 60 are returned.
      builder.count?.let { count ->
        builder.offset?.let { offset ->
          queryBuilder.limit(offset, count)
        } ?: queryBuilder.limit(count)
      }
      queryBuilder.exec {
        list = parseList(parser) as ArrayList<ENTITY>
      }
    }
    return list
  }

  /**
   * 依据QueryBuilder对象统计数量
   * @param [builder]QueryBuilder对象
   * @return 记录数量
   */
  override fun execCount(builder: SQueryBuilder<ENTITY>): Long {
    var result = 0L
    SDatabase.use {
      // Only count(1) is selected, so the single result row's first column holds the count.
      var queryBuilder = select("`${builder.tableName ?: tableName()}`", "count(1)")
      if (builder.filterList.isNotEmpty()) {
        var whereArgs = arrayListOf<Pair<String, Any>>()
        var clause = buildWhereArgList(builder.filterList, whereArgs)
        Log.d(TAG, "clause=${clause}")
        Log.d(TAG, "whereArgs=${whereArgs.toJson()}")
        queryBuilder.whereArgs(clause, *whereArgs.toTypedArray())
      }
      queryBuilder.exec {
        // 取结果第一列的计数值
        result = (parseSingle(object : RowParser<Number> {
          override fun parseRow(columns: Array<Any?>): Number {
            // The cast to Number rather than Long accepts any numeric type the cursor returns, and
            // the caller then converts it with toLong.
            return columns[0] as Number
          }
        })).toLong()
      }
    }
    return result
  }

  /**
   * 属性名称到字段名称转换
   * @param [name]：属性名
   * @return 字段名
   *
   */
  internal fun columnName(name: String): String? {
    // Stays null when the class, the field or its @Column annotation is missing; any exception
    // during the lookup is swallowed and also gives null.
    var s: String? = null
    try {
      var anno = this.gennericClass()?.getAllDeclaredField(name, true, true)?.getAnnotation(Column
          ::class.java)
      s = anno?.name
    } catch (e: Exception) {
    }
    return s
  }


  /**
   *生成条件
   *@param [filterList] 条件列表
   *@param [args]参数
   *@return 条件语句
   * */
  internal fun buildWhereArgList(filterList: List<SFilter>, args: ArrayList<Pair<String, Any>>): String {
    // Top-level filters are joined with AND, e.g. [EQ on a, GT on b] gives "`colA` = {arg0} AND
    // `colB` > {arg1}".
    var builder = StringBuilder()
    filterList.forEach {
      var where = buildWhereArg(it, args)
      if (builder.isNotEmpty()) {
        builder.append(" AND ")
      }
      builder.append(where)
    }
    return builder.toString()
  }

  /**
   *生成条件
   *@param [filter] 条件
   *@param [args]参数
   *@return 条件语句
   * */
  fun buildWhereArg(filter: SFilter, args: ArrayList<Pair<String, Any>>): String {
    var builder = StringBuilder()
    try {
      // Naming the placeholder after the current size of args keeps names unique as the list
      // grows: with two pairs already present, the next one is arg2.
      var argName = "arg${args.size}"
      when (filter.opt) {
        SOps.EQ -> {
          builder.append("`${columnName(filter.first!!.toString())}` = {${argName}}")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.NE -> {
          builder.append("`${columnName(filter.first!!.toString())}` <> {${argName}}")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.GT -> {
          builder.append("`${columnName(filter.first!!.toString())}` > {${argName}}")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.GTE -> {
          builder.append("`${columnName(filter.first!!.toString())}` >= {${argName}}")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.LT -> {
          builder.append("`${columnName(filter.first!!.toString())}` < {${argName}}")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.LTE -> {
          builder.append("`${columnName(filter.first!!.toString())}` <= {${argName}}")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.CONTAIN -> {
          // The % wildcards are concatenated in SQL, so the bound value is left unchanged; any %
          // or _ inside the value still acts as a wildcard.
          builder.append("`${columnName(filter.first!!.toString())}` LIKE \"%\" || {${argName}} || \"%\"")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.STARTWITH -> {
          builder.append("`${columnName(filter.first!!.toString())}` LIKE {${argName}} || \"%\"")
          args.add(Pair(argName, filter.second!!))
        }
        SOps.ENDWITH -> {
          builder.append("`${columnName(filter.first!!.toString())}` LIKE \"%\" || {${argName}}")
          args.add(Pair(argName, filter.second!!))
        }
        // ISNULL binds no value, so args does not grow here.
        SOps.ISNULL -> {
          builder.append("`${columnName(filter.first!!.toString())}` ISNULL")
        }
        SOps.IN -> {
          var inArg = buidInArgs(filter, args, argName)
          builder.append("`${columnName(filter.first!!.toString())}` IN (${inArg})")
        }
        SOps.NOT -> {
          // For NOT, OR and AND, first (and second) are themselves SFilters; the recursion shares
          // args, so placeholder numbering continues across the nested parts.
          builder.append("NOT (${buildWhereArg(filter.first as SFilter, args)})")
        }
        SOps.OR -> {
          builder.append("((${buildWhereArg(filter.first as SFilter, args)}) OR" +
              " (${buildWhereArg(filter.second as  SFilter, args)}))")
        }
        SOps.AND -> {
          builder.append("(${buildWhereArg(filter.first as SFilter, args)}) AND (${buildWhereArg(filter.second as SFilter, args)})")
        }
        else -> {
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      throw e
    }
    return builder.toString()
  }

  /**
   *生成Where Clause IN 相关的参数
   * */
  private fun buidInArgs(filter: SFilter, args: ArrayList<Pair<String, Any>>, argName: String): String {
    var builder = StringBuilder()
    // second must be a List; each element gets its own placeholder, e.g. argName arg0 with [5, 7]
    // gives "{arg0_0}, {arg0_1}".
    var argList = filter.second as List<Any>
    var index = 0
    argList.forEach {
      if (index > 0) {
        builder.append(", {${argName}_${index}}")
      } else {
        builder.append("{${argName}_${index}}")
      }
      args.add(Pair("${argName}_${index}", it))
      index++
    }
    return builder.toString()
  }

  /**
   * 生成新增用的字段值列表，只包含非空值
   */
  protected fun buildInsertValues(entity: ENTITY): ArrayList<Pair<String, Any?>> {
    // Class.declaredFields lists only the entity class's own fields, not inherited ones.
    var clz = entity.javaClass
    var list = arrayListOf<Pair<String, Any?>>()
    clz.declaredFields.forEach {
      if (it.isAnnotationPresent(Column::class.java)) {
        it.getAnnotation(Column::class.java)?.let { anno ->
          if (anno.insertable) {
            // The field is made accessible only while its value is read.
            it.isAccessible = true
            var column = entity.fieldToPair(it)
            // Null values are left out, so the column takes its default or NULL.
            column.second?.let {
              list.add(column)
            }
            it.isAccessible = false
          }
        }
      }
    }
    return list
  }

  /**
   * 生成更新用的字段值列表，指定字段时包含空值
   */
  protected fun buildUpdateValues(entity: ENTITY, projection: ArrayList<String>?): ArrayList<Pair<String, Any?>> {
    var clz = entity.javaClass
    var fieldList = arrayListOf<String>()
    // A projection name that fails to resolve throws SFieldNotFoundException.
    try {
      projection?.forEach {
        // Projection entries are trimmed and resolved to declared property names, which are then
        // compared with Field.name below.
        fieldList.add(propertyName(entity.javaClass, it.trim()))
      }
    } catch (e: Exception) {
      throw e
    }
    // When a projection is given, the named fields are written even when null; without one, nulls
    // are skipped so they do not overwrite stored values.
    var updateNull = (fieldList.size > 0)
    var list = arrayListOf<Pair<String, Any?>>()
    clz.declaredFields.forEach {
      if (it.isAnnotationPresent(Column::class.java)) {
        if (fieldList.size > 0) {
          if (!fieldList.contains(it.name)) {
            return@forEach
          }
        }
        it.getAnnotation(Column::class.java)?.let { anno ->
          if (anno.updatable) {
            it.isAccessible = true
            var column = entity.fieldToPair(it)
            if (updateNull || column.second != null) {
              list.add(column)
            }
            it.isAccessible = false
          }
        }
      }
    }
    return list
  }

  /**
   * 生成查询字段列表（字段名 AS 属性名）
   */
  protected fun buildColumns(clazz: Class<*>, fieldList: ArrayList<String>?): String {
    var builder = StringBuilder()
    // Fields without @Column are skipped; an annotated field gives text such as "`user_name` AS
    // `userName`".
    clazz.getAllDeclaredFields().forEach {
      if (fieldList != null && fieldList.size > 0) {
        if (!fieldList.contains(it.name)) return@forEach
      }
      it.getAnnotation(Column::class.java)?.let { anno ->
        if (builder.isNotEmpty()) builder.append(", ")
        builder.append("`${anno.name}` AS `${it.name}`")
      }
    }
    return builder.toString()
  }

  /**
   * 取得属性名称，找不到时抛出 SFieldNotFoundException
   */
  protected fun propertyName(clazz: Class<*>, name: String): String {
    try {
      // The !! turns a missing field into an exception, which is reported as
      // SFieldNotFoundException(name).
      return clazz.getAllDeclaredField(name, true, true)!!.name
    } catch (e: Exception) {
      throw SFieldNotFoundException(name)
    }
  }

  /**
   * 查询关联表
   * @param [table] 关联表名
   * @param [id1] 第一个 ID 字段名
   * @param [id2] 第二个 ID 字段名
   * @param [self] 自关联时为 true，[id2] 在 [idList] 中的记录也返回
   * @param [idList] ID 列表
   * @return 记录列表（字段名到值，不含空值）
   */
  override fun relationQuery(table: String, id1: String, id2: String, self: Boolean, idList: ArrayList<Any>): ArrayList<HashMap<String, Any>> {
    var list = arrayListOf<HashMap<String, Any>>()
    SDatabase.use {
      val whereArgs = arrayListOf<Pair<String, Any>>()
      // whereArgs starts empty, so the placeholders are named arg0_0, arg0_1 and so on, one per
      // ID.
      val inArgs = buidInArgs(SFilter(id1, SOps.IN, idList), whereArgs, "arg0")
      var clause = "`${id1}` IN (${inArgs})"
      if (self) {
        // The second IN reuses the same placeholders, so one set of bound IDs serves both columns.
        clause += " OR `${id2}` IN (${inArgs})"
      }
      select("`${table}`").whereArgs(clause, *whereArgs.toTypedArray()).exec {
        list = parseList(object : MapRowParser<HashMap<String, Any>> {
          override fun parseRow(columns: Map<String, Any?>): HashMap<String, Any> {
            val row = hashMapOf<String, Any>()
            // Null columns are dropped, so a missing key in a row map means the stored value was
            // NULL.
            columns.forEach { (name, value) -> value?.let { row[name] = it } }
            return row
          }
        }) as ArrayList<HashMap<String, Any>>
      }
    }
    return list
  }
}
