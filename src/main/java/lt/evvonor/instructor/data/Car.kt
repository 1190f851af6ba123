/*
 * SugarRecord entity whose toString returns only its name.
 */
package lt.evvonor.instructor.data

import com.orm.SugarRecord

data class Car(val name: String = "", val imei: String = "", var isDefault: Boolean = false) : SugarRecord() {

    override fun toString() = name
}
