/*
 * Command-line walk through the user service. It authenticates with the two arguments, prints the
 * info code and token, and stops when no token came back. Otherwise it checks the token, prints
 * each configured attribute, logs out and checks the token again.
 */
import com.pritebex.accessmanager.sdk.az.PriteBexUserService;
import com.pritebex.accessmanager.sdk.az.impl.UserServiceMgr;
import com.pritebex.accessmanager.sdk.az.model.PriteBexUser;

/**
 * Signs a user in and out through the SDK: java -cp ... examples/Login.java <userName> <password>
 */
public class Login {
	public static void main(String[] args) throws Exception {
		PriteBexUserService userService = UserServiceMgr.getUserService();
		PriteBexUser user = userService.authenticate(args[0], args[1]);
		System.out.println("info_code: " + user.getUserAttr("info_code"));
		System.out.println("token: " + user.getSsotoken());
		if (user.getSsotoken() == null) {
			return;
		}
		System.out.println("isTokenValid: " + userService.isTokenValid(user.getSsotoken()));
		PriteBexUser attributes = userService.getAttributes(user.getSsotoken());
		// The configured attribute names are separated by pipes, and the brackets make the regex
		// match a literal pipe rather than an alternation.
		for (String name : UserServiceMgr.user_attribute.split("[|]")) {
			System.out.println(name + ": " + attributes.getUserAttr(name));
		}
		userService.logout(user.getSsotoken());
		System.out.println("isTokenValid after logout: " + userService.isTokenValid(user.getSsotoken()));
	}
}
