/*
 * Boots the Spring application and turns on scheduled-task and asynchronous-method support, so
 * @Scheduled and @Async annotations elsewhere in the program take effect.
 */
package cz.alvidor.eforce.ocarinaclient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@EnableAsync
@SpringBootApplication
public class OcarinaClientApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcarinaClientApplication.class, args);
    }

}
