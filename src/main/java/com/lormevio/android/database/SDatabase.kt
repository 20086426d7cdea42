package com.lormevio.android.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 资料库连接，由 App 提供 [helper]
 */
object SDatabase {
  /** App 的 SQLiteOpenHelper */
  lateinit var helper: SQLiteOpenHelper

  /**
   * 在可写资料库上执行
   * @param [block] 操作
   * @return 操作结果
   */
  fun <T> use(block: SQLiteDatabase.() -> T): T = helper.writableDatabase.block()
}
