package cz.alvidor.eforce.cangui;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class CanguiApplication {

    public static void main(String[] args) {
        SpringApplication.run(CanguiApplication.class, args);
    }

}
