<p>${name} from the class path</p>
