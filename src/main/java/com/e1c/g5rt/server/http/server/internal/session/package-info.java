/**
 * Общий маркер для параметров внутрипакетных методов, для упрощения статического анализа.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.http.server.internal.session;

import com.e1c.annotations.ParametersAreNonnullByDefault;
