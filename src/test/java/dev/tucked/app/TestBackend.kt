package dev.tucked.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.tucked.stub.TuckedServer

/** Shared test setup: the stand-in server on a free loopback port, with one account, and the app pointed at it. */
object TestBackend {
    const val EMAIL = "ann@example.com"
    const val PASSWORD = "secret-1"

    fun start(): TuckedServer = TuckedServer.start(0, mapOf(EMAIL to PASSWORD)).also { server ->
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("shared-api", Context.MODE_PRIVATE)
            .edit().putString("url", server.url()).commit()
    }

    fun signIn() = SharedApi(ApplicationProvider.getApplicationContext()).login(EMAIL, PASSWORD)
}
