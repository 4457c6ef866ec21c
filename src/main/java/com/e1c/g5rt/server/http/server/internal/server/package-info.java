/**
 * Makes non-null the default for parameters throughout this package.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.ParametersAreNonnullByDefault;
