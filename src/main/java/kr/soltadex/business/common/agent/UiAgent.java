package kr.soltadex.business.common.agent;

import org.springframework.stereotype.Component;

/**
 * The ui service: TeamManagementServiceImpl holds one, and the program calls none of its routes.
 */
@Component
public class UiAgent {
}
