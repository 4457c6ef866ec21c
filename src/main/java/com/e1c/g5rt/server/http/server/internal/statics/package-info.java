/**
 * Parameters in this package are treated as non-null by default.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.http.server.internal.statics;

import com.e1c.annotations.ParametersAreNonnullByDefault;
