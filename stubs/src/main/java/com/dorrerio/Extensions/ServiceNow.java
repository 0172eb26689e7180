/* Stand-in for com.dorrerio.Extensions.ServiceNow of the outside integrations library: the ServiceNow client, posting as ServiceData does. */
package com.dorrerio.Extensions;

public class ServiceNow extends ServiceData {
}
