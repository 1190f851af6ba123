/*
 * Camera screen that scans a code, parses its text into a Ride and returns it to the caller under
 * the extra "rides". The camera runs only between onResume and onPause. Each key is written as
 * "KEY:" with a value ending at a line break or end of text. Any failure, such as a missing key or
 * a non-numeric H, resumes the preview for another scan.
 */
package lt.evvonor.instructor.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.Result
import lt.evvonor.instructor.data.Ride

class ScannerActivity : AppCompatActivity(), me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {

    private lateinit var scannerView: me.dm7.barcodescanner.zxing.ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scannerView = me.dm7.barcodescanner.zxing.ZXingScannerView(this)
        setContentView(scannerView)
    }

    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun handleResult(result: Result?) {
        try {
            if (result != null) {
                val qrCode = result.text

                val ride = parseQrCode(qrCode)

                val intent = Intent()
                intent.putExtra("rides", ride)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            } else {
                // Sends a null result to the same catch branch as a parse failure.
                throw NullPointerException()
            }

        } catch (e: Exception) {
            scannerView.resumeCameraPreview(this)
        }

    }

    private fun parseQrCode(qrCode: String): Ride {
        val fn = getQrCodeParam(qrCode, "FN")
        val s = getQrCodeParam(qrCode, "S")
        val t = getQrCodeParam(qrCode, "T")
        val h = getQrCodeParam(qrCode, "H")
        val k = getQrCodeParam(qrCode, "K")

        // toInt throws NumberFormatException when H is not an integer.
        return Ride(fn, s, h.toInt(), k, t)
    }

    private fun getQrCodeParam(qrCode: String, param: String): String {
        val startIndex = getStartIndex(qrCode, param)
        val endIndex = getEndIndex(qrCode, startIndex)
        // Example: in "FN: 12\nH:3" the FN value starts at index 3 and ends at the newline at 6,
        // giving " 12", which is trimmed to "12".
        return qrCode.substring(startIndex, endIndex).trim()
    }

    private fun getStartIndex(qrCode: String, param: String): Int {
        val index = qrCode.indexOf("$param:")
        return if (index != -1) index + param.length + 1 else throw Exception()
    }

    private fun getEndIndex(qrCode: String, startingIndex: Int): Int {
        val indexOfNewLined = qrCode.indexOf("\n", startingIndex)
        // "\n" is preferred, so with "\r\n" endings the value keeps a trailing "\r", which trim
        // removes.
        val endIndex = if (indexOfNewLined == -1) qrCode.indexOf("\r", startingIndex) else indexOfNewLined
        // The last parameter may end the text without a line break
        return if (endIndex == -1) qrCode.length else endIndex
    }
}
