/*
 * Sets up Spring Security with HTTP Basic authentication against one in-memory user. The user's
 * name and password come from PropertyReader, and the user holds all three roles. Requests to the
 * partner, mail server and interface endpoints are authorized by HTTP method and path pattern
 * against these roles. The BCrypt encoder bean hashes the configured password at startup and
 * checks submitted passwords against that hash.
 */
package de.ei.eas2.rest.service;

import de.ei.eas2.common.PropertyReader;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Java-Config to enable Spring Web Security.
 */
@Configuration
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {

	/** Role required for accessing Partner endpoints. */
	private static final String ROLE_PARTNER = "PARTNER";

	/** Role required for accessing MailServer endpoints. */
	private static final String ROLE_MAIL_SERVER = "MAIL_SERVER";

	/** Role required for accessing interface endpoints. */
	private static final String ROLE_INTERFACES = "INTERFACES";

	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// The plain password from the properties is BCrypt-encoded here so that it matches the
		// encoder used for verification; roles are given without the ROLE_ prefix, which roles()
		// adds and hasRole expects.
		auth.inMemoryAuthentication()
				.withUser(PropertyReader.getRestServiceUsername())
				.password(passwordEncoder().encode(PropertyReader.getRestServicePassword()))
				.roles(ROLE_PARTNER, ROLE_MAIL_SERVER, ROLE_INTERFACES);
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		http.httpBasic().and()
			.authorizeRequests()
				.antMatchers(HttpMethod.GET, "/partners/**").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.POST, "/partners").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.PUT, "/partners/**").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.PATCH, "/partners/**").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.DELETE, "/partners/**").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.GET, "/v2/partners/**").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.POST, "/v2/partners").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.PUT, "/v2/partners/**").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.DELETE, "/v2/partners/**").hasRole(ROLE_PARTNER)
				.antMatchers(HttpMethod.GET, "/v2/mailServers/**").hasRole(ROLE_MAIL_SERVER)
				.antMatchers(HttpMethod.GET, "/v2/interfaces/**").hasRole(ROLE_INTERFACES)
			.and().csrf().disable()
			.formLogin().disable();
	}

	/**
	 * Declared as a bean so that password checks use the same encoder that encoded the configured
	 * password.
	 */
	@Bean
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}
}
