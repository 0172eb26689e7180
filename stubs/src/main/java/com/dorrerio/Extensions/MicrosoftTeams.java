/* Stand-in for com.dorrerio.Extensions.MicrosoftTeams of the outside integrations library: the Microsoft Teams client, posting as ServiceData does. */
package com.dorrerio.Extensions;

public class MicrosoftTeams extends ServiceData {
}
