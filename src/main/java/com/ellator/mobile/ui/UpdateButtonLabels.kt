package com.ellator.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the outlined "check" button
internal val updateCheckButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c")
}

// Content of the outlined "retry" button
internal val updateRetryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
}

// Content of the "install" button
internal val updateInstallButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c")
}
