/* Stand-in for com.dorrerio.Extensions.PagerDuty of the outside integrations library: the PagerDuty client, posting as ServiceData does. */
package com.dorrerio.Extensions;

public class PagerDuty extends ServiceData {
}
