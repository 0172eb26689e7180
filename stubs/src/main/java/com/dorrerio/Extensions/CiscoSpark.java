/* Stand-in for com.dorrerio.Extensions.CiscoSpark of the outside integrations library: the Cisco Spark client, posting as ServiceData does. */
package com.dorrerio.Extensions;

public class CiscoSpark extends ServiceData {
}
