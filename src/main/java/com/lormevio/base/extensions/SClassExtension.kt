/*
 * Field lookups that walk from a class up through every superclass, collecting the declared fields
 * of any visibility.
 */
package com.lormevio.base.extensions

import java.lang.reflect.Field

/**
 * 取得类及其父类声明的全部属性
 */
fun Class<*>.getAllDeclaredFields(): ArrayList<Field> {
  val list = arrayListOf<Field>()
  var clz: Class<*>? = this
  while (clz != null) {
    list.addAll(clz.declaredFields)
    clz = clz.superclass
  }
  return list
}

/**
 * 依名称取得属性
 * @param [name] 属性名
 * @param [superClass] 是否搜索父类
 * @param [ignoreCase] 是否忽略大小写
 * @return 属性，找不到时为 null
 */
fun Class<*>.getAllDeclaredField(name: String, superClass: Boolean, ignoreCase: Boolean): Field? {
  // Subclass fields come first, so a name shadowed in a superclass resolves to the subclass field.
  val fields = if (superClass) getAllDeclaredFields() else declaredFields.toList()
  return fields.firstOrNull { it.name.equals(name, ignoreCase) }
}
