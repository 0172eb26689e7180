/* Stand-in for com.dorrerio.Extensions.Slack.Slack of the outside integrations library: the Slack client, posting as ServiceData does. */
package com.dorrerio.Extensions.Slack;

import com.dorrerio.Extensions.ServiceData;

public class Slack extends ServiceData {
}
