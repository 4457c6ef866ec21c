/*
 * Renders the example page with a fixed title and the current time cut to whole seconds, naming
 * the FreeMarker template by its path.
 */
package example;

import java.time.LocalDateTime;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The example's page, rendered from templates/example/page.ftl.
 */
@Controller
public class PageController {

	@GetMapping("/example/page")
	public String page(Model model) {
		model.addAttribute("title", "Example");
		model.addAttribute("time", LocalDateTime.now().withNano(0));
		return "example/page.ftl";
	}
}
