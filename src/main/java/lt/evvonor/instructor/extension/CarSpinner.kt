/*
 * Extension functions that fill a Spinner with every Car stored in the database and select one Car
 * by IMEI or by its default flag.
 */
package lt.evvonor.instructor.extension

import android.widget.ArrayAdapter
import android.widget.Spinner
import com.orm.SugarRecord
import com.orm.query.Condition
import com.orm.query.Select
import lt.evvonor.instructor.data.Car

/**
 * Needs an adapter that holds only Car items, such as the one from setCarEntriesFromDb. If several
 * cars match, the last one stays selected.
 */
fun Spinner.selectCarByImei(imei: String) {
    repeat(adapter.count) { i ->
        val car = adapter.getItem(i) as Car
        if (car.imei == imei) {
            setSelection(i)
        }
    }
}

fun Spinner.selectDefaultCar() {
    val car = Select.from(Car::class.java).where(Condition.prop("IS_DEFAULT").eq(1)).first()

    if (car != null) {
        selectCarByImei(car.imei)
    }
}

fun Spinner.setCarEntriesFromDb() {
    var allCars = SugarRecord.findAll(Car::class.java).asSequence().toList()

    var carSpinnerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, allCars)

    carSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

    adapter = carSpinnerAdapter
}
