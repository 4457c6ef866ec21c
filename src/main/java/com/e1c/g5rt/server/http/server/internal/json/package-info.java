/**
 * Parameters of this package's methods are non-null by default.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.http.server.internal.json;

import com.e1c.annotations.ParametersAreNonnullByDefault;
