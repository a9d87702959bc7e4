// Stand-in for the Microsoft Clarity SDK (not served here): keeps whether it was started or paused, records nothing.
package com.microsoft.clarity;

public class ClarityConfig {
    final String projectId;

    public ClarityConfig(String projectId) { this.projectId = projectId; }
}
