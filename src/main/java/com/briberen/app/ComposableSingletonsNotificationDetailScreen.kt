package com.briberen.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the notification detail screen.
@Suppress("UNCHECKED_CAST", "ClassName")
object `ComposableSingletons$NotificationDetailScreenKt` {

    /**
     * Created once when the object loads and then shared, so every composition gets the same
     * instance. The integer is its group key and should stay distinct from the others.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1557300934, false, `ComposableSingletons$NotificationDetailScreenKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1788417789, false, `ComposableSingletons$NotificationDetailScreenKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1247357388, false, `ComposableSingletons$NotificationDetailScreenKt$3`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
