/*
 * Room table of tagged log messages, each with a datetime string.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "loggerEnt")
data class LoggerEnt(
  @PrimaryKey(autoGenerate = true) val id: Int,
  val tag: String,
  val message: String,
  val datetime: String
) {
  @Ignore constructor(tag: String, message: String, datetime: String) :
    this(0, tag, message, datetime)
}
