/*
 * Groups a route id with the list of RoutePackage items for it.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class GenerateForRouteReq(
	val routeId: Int,
	val packages: List<RoutePackage>
)
