/*
 * Converts between query rows and entities by reflection, keyed by each field's @Column name.
 * parseRow builds the entity through its no-argument constructor and visits every field of the
 * class and its superclasses. It sets each annotated field from the row after convert fits numbers
 * to the field type. fieldToPair reads a field back as a (column, value) pair.
 */
package com.lormevio.android.database

import com.lormevio.base.extensions.getAllDeclaredFields
import java.lang.reflect.Field
import javax.persistence.Column
import org.jetbrains.anko.db.MapRowParser

/**
 * 将查询结果的一行转为实体，@Column 属性依字段名称取值并转为属性类型
 * @param [entityClass] 实体类，需有无参构造函数
 */
class SRowParser<ENTITY : Any>(private val entityClass: Class<ENTITY>) : MapRowParser<ENTITY> {
  override fun parseRow(columns: Map<String, Any?>): ENTITY {
    val entity = entityClass.getDeclaredConstructor().newInstance()
    entityClass.getAllDeclaredFields().forEach {
      val anno = it.getAnnotation(Column::class.java) ?: return@forEach
      // A missing or null column value skips the field, so it keeps its constructor default.
      val value = convert(columns[anno.name], it.type) ?: return@forEach
      it.isAccessible = true
      it.set(entity, value)
      it.isAccessible = false
    }
    return entity
  }

  /**
   * 将字段值转为属性类型
   */
  private fun convert(value: Any?, type: Class<*>): Any? {
    if (value !is Number) return value
    return when (type.kotlin.javaObjectType) {
      Int::class.javaObjectType -> value.toInt()
      Long::class.javaObjectType -> value.toLong()
      Short::class.javaObjectType -> value.toShort()
      Byte::class.javaObjectType -> value.toByte()
      Float::class.javaObjectType -> value.toFloat()
      Double::class.javaObjectType -> value.toDouble()
      // Any nonzero integer means true: 2 gives true and 0 gives false.
      Boolean::class.javaObjectType -> value.toLong() != 0L
      String::class.java -> value.toString()
      else -> value
    }
  }
}

/**
 * 取得属性的 @Column 字段名称与值
 * @param [field] 属性，需可访问
 */
internal fun Any.fieldToPair(field: Field): Pair<String, Any?> {
  return Pair(field.getAnnotation(Column::class.java).name, field.get(this))
}
