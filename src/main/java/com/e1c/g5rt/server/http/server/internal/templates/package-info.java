/**
 * Declares parameters of this package non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.http.server.internal.templates;

import com.e1c.annotations.ParametersAreNonnullByDefault;
