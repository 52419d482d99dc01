/*
 * Abstract type adding no members beyond implementing CoroutineScope.
 */
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope

public abstract class k : CoroutineScope
