package dev.tucked.app

import android.content.Context
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.tucked.stub.TuckedServer

/** Shared test setup: the stand-in server on a free loopback port, with one account, and the app pointed at it. */
object TestBackend {
    const val EMAIL = "ann@example.com"
    const val PASSWORD = "secret-1"

    fun start(): TuckedServer = TuckedServer.start(0, mapOf(EMAIL to PASSWORD)).also { server ->
        // Static holders outlive a test in this JVM: drop them so each test gets the new Application.
        listOf(
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
            PrinterController::class.java to "instance",
            PrinterDiagnostics::class.java to "instance",
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("shared-api", Context.MODE_PRIVATE)
            .edit().putString("url", server.url()).commit()
    }

    fun signIn() = SharedApi(ApplicationProvider.getApplicationContext()).login(EMAIL, PASSWORD)
}
