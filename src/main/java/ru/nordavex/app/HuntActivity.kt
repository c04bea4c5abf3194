package ru.nordavex.app

import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import ru.evnefen.app.PlateEvent

class HuntActivity : ComponentActivity() {
    lateinit var zoomRow: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hunt)
        zoomRow = findViewById(R.id.zoomRow)
    }

    fun onPlate(ev: PlateEvent) {}
    fun buildZoom(min: Float, max: Float) {}
    fun markZoom(ratio: Float) {}
}
