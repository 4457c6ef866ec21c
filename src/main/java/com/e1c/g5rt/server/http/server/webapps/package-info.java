/**
 * Задает аннотацию по умолчанию для параметров методов,
 * указывающую, что параметры по умолчанию не могут быть null, если не указано
 * иное.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.http.server.webapps;

import com.e1c.annotations.ParametersAreNonnullByDefault;
